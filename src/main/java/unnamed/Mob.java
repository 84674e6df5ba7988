/*
 * A mob's state from server lines, plus a per-mob template that holds its level.
 */
package unnamed;

public class Mob {
    public int id, typeId, rank, hp, x, y, spawnX, spawnY, status, state;
    public boolean elite, stunned, silenced, bound;
    private MobTemplate template = new MobTemplate();

    public MobTemplate data() {
        return template;
    }
}

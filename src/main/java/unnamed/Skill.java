/*
 * A learned skill; it is cooling down while fewer than cooldown milliseconds have passed since
 * lastUse.
 */
package unnamed;

public class Skill {
    public SkillInfo info = new SkillInfo();
    public long lastUse;
    public boolean cast;
    public long cooldown;
    public int rangeX, rangeY, maxTargets;

    public boolean isCoolingDown() {
        return System.currentTimeMillis() - lastUse < cooldown;
    }
}

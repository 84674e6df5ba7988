/*
 * One hit-list entry: the map, a mob or a player.
 */
package unnamed;

public class HitTarget {
    public MapRef map;
    public Mob mob;
    public Player player;
}

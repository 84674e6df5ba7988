/*
 * A dropped item on the map, with pickup state and failures.
 */
package unnamed;

public class Drop {
    public int dropId, x, y, originX, originY;
    public Item item = new Item();
    public boolean taken;
    public long takenAt;
    public int attempts; // failed pickups
}

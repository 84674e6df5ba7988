/*
 * An inventory or dropped item: its id, category and usable flag.
 */
package unnamed;

public class Item {
    public int id, category;
    public boolean usable;
}

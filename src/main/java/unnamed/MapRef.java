/*
 * A map's id; World holds one for each id.
 */
package unnamed;

public class MapRef {
    public int id;
}

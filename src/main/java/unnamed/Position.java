/*
 * A point with x and y, set directly or at construction.
 */
package unnamed;

public class Position {
    public int x, y;

    public Position() {
    }

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

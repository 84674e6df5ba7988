package unnamed;

import java.util.Vector;

public class Pathfinder {
    /**
     * The route from start through every point, going to the nearest point left each time. A
     * walking route keeps to the ground.
     */
    public static Vector findPath(Vector points, Position start, boolean airborne) {
        Vector left = new Vector();
        left.addAll(points);
        Vector route = new Vector();
        Position at = start;
        while (true) {
            route.addElement(airborne ? at : new Position(at.x, Session.groundY(at.x, at.y)));
            if (left.isEmpty()) return route;
            Position next = null;
            for (int i = 0; i < left.size(); i++) {
                Position point = (Position) left.elementAt(i);
                if (next == null || Geometry.distance(at.x, at.y, point.x, point.y)
                        < Geometry.distance(at.x, at.y, next.x, next.y)) {
                    next = point;
                }
            }
            left.removeElement(next);
            at = next;
        }
    }
}

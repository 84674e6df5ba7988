package unnamed;

public class Session {
    public static int mapId, channel, floorY, width;

    static boolean loading = true; // a map is awaited; the first one from the start
    private static int requestedMap = -1;

    // Asks for a map; false while another load is under way
    public static synchronized boolean requestChannel(int map) {
        if (loading) return false;
        loading = true;
        requestedMap = map;
        NetworkClient.getNetwork().send("map " + map);
        return true;
    }

    public static synchronized boolean isChanging(int map) {
        return loading && requestedMap == map;
    }

    // The reader has applied a map line
    static synchronized void mapLoaded() {
        loading = false;
        requestedMap = -1;
        Session.class.notifyAll();
    }

    // Waits for the awaited map, 3 s at the most. An interrupt ends the wait too.
    public static synchronized void awaitMapLoad() {
        long end = System.currentTimeMillis() + 3000;
        long left = 3000;
        while (loading && left > 0) {
            try {
                Session.class.wait(left);
                left = end - System.currentTimeMillis();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        loading = false;
    }

    // The area of this map with the fewest players, or -1
    public static int findChannel(int map) {
        int[] counts = World.instance().areaPlayerCounts;
        int best = -1;
        for (int i = 0; map == mapId && i < counts.length; i++) {
            if (best == -1 || counts[i] < counts[best]) best = i;
        }
        return best;
    }

    // Maps are flat
    public static int groundY(int x, int y) {
        return floorY;
    }
}

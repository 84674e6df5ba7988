/*
 * Holds what the reader knows of the current map: mobs, drops, players, NPCs, party members and
 * the player count in each area. It also keeps a fixed table of map references and a table of
 * skills by id.
 */
package unnamed;

import java.util.Vector;

public class World {
    private static World world = new World();

    public int[] areaPlayerCounts = new int[0]; // by area of this map

    public static Vector mobs = new Vector();
    public static Vector drops = new Vector();
    public static Vector players = new Vector();
    public static Vector npcs = new Vector();
    public static Vector partyMembers = new Vector(); // leader first

    public static MapRef[] mapRefs = new MapRef[200]; // map id's at id - 1
    public static Skill[] skillSlots = new Skill[256]; // by skill id

    static {
        // Filled once when the class loads, so mapRefs[i] always holds id i + 1: mapRefs[0] is map
        // 1.
        for (int i = 0; i < mapRefs.length; i++) {
            mapRefs[i] = new MapRef();
            mapRefs[i].id = i + 1;
        }
    }

    public static World instance() {
        return world;
    }

    /**
     * Returns the first NPC with that template, or null.
     */
    public static Npc findNpc(int template) {
        for (int i = 0; i < npcs.size(); i++) {
            Npc npc = (Npc) npcs.elementAt(i);
            if (npc.template == template) return npc;
        }
        return null;
    }

    public static void announce(String text) {
        System.out.println(text);
    }
}

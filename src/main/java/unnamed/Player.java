/*
 * Holds the player settings loaded by BotConfig, the single current character that server lines
 * update, and the inventory by slot. moveTo and castSkill both change the local character at once:
 * moveTo also reports the move to the server, and castSkill passes the attack to AutoBot with the
 * current map's reference.
 */
package unnamed;

import java.util.Vector;

public class Player {
    // Settings
    public static boolean autoSkills, avoidPlayers, autoCycle, autoLoot, autoSwitchSkill;
    public static boolean allowSkill31, healEnabled;
    public static int healPercent;
    public static boolean targetNormal, targetSilver, targetGold;

    private static Player me = new Player();
    static Vector items = new Vector(); // the character's inventory, by slot

    public int id, hp, maxHp, x, y, faction, partyId, leaderId, mode, mapId;
    public String name;
    public Job job = new Job();
    public long lastTick;
    public Skill lastSkill;
    public boolean inCombat;
    public Mob target;
    public Drop currentDrop;
    public HitTarget[] hitTargets;
    public Vector buffs = new Vector();
    public Vector skills = new Vector();

    public static Player current() {
        return me;
    }

    /**
     * The position changes locally before the line is sent, so code that reads me.x right after
     * sees the new spot.
     */
    public static void moveTo(int x, int y) {
        me.x = x;
        me.y = y;
        NetworkClient.getNetwork().send("move " + x + " " + y);
    }

    public static boolean hasItem(int id) {
        return findItemSlot(id) >= 0;
    }

    public static int findItemSlot(int id) {
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            if (item != null && item.id == id) return i;
        }
        return -1;
    }

    // Inside the map and not below the floor
    public static boolean canReach(int x, int y) {
        // With width 2000 and floorY 400, the point 2000,400 is reachable, but 2001,400 and
        // 100,401 are not; a smaller y is higher up.
        return x >= 0 && x <= Session.width && y <= Session.floorY;
    }

    public static int countParty() {
        return World.partyMembers.size();
    }

    // No range while no skill is selected
    public int attackWidth() {
        return lastSkill == null ? 0 : lastSkill.rangeX;
    }

    public int attackHeight() {
        return lastSkill == null ? 0 : lastSkill.rangeY;
    }

    public boolean isAirborne() {
        // A smaller y is higher, so y 390 over a floor at 400 counts as airborne.
        return y < Session.floorY;
    }

    // Plays the cast here: the skill is selected and its hits go on the character
    public void castSkill(Skill skill, int delay) {
        lastSkill = skill;
        inCombat = true;
        // mapRefs holds map id at index id - 1, so mapId must be between 1 and 200.
        AutoBot.sendAreaAttack(World.mapRefs[mapId - 1]);
    }
}

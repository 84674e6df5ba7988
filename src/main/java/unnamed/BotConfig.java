/*
 * Loads the bot's settings from a UTF-8 properties file into static fields here and on Player, and
 * keeps the progress fields the bots share. load has to run before anything reads these fields.
 * Every key that goes through number, flag or list, and leaderName, must be present, since a
 * missing key gives null and its trim throws. A value that is not a number makes parseInt throw.
 * The rotation, waypoints, loot and friends values come through list, which drops empty parts.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

// The settings (bot.properties: key = field name) and the bots' shared progress
public class BotConfig {
    public static String host, bot;
    public static int port;
    public static boolean following;
    public static int mobType = -1; // the mob type the bot fights, -1 for all
    public static boolean useRotation;
    public static int[] rotation = new int[0];
    public static String leaderName; // null for none
    public static boolean ranged; // waypoint mode
    public static Vector waypointX = new Vector();
    public static Vector waypointY = new Vector();
    public static int maxDistance = -1, maxRange = -1;
    public static int anchorX, anchorY;
    public static boolean ignoreLoot, manualMode;
    /**
     * Holds item ids as text, because isLootable compares against String.valueOf(item.id); load
     * replaces this vector rather than clearing it.
     */
    private static Vector loot = new Vector();
    private static Vector friends = new Vector();

    // Progress
    public static int cursor, slot;
    public static long lastActionTime;

    /**
     * Matches the exact decimal text: a setting of "050" never matches id 50, since list only
     * trims the parts.
     */
    public static boolean isLootable(Item item) {
        return loot.contains(String.valueOf(item.id));
    }

    public static boolean isFriend(String name) {
        return friends.contains(name);
    }

    public static void load(String file) throws IOException {
        Properties settings = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            // Reads through a UTF-8 reader so friend and leader names can hold non-ASCII letters;
            // Properties.load on a raw stream would read ISO-8859-1.
            settings.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        host = settings.getProperty("host");
        port = number(settings, "port");
        bot = settings.getProperty("bot");
        following = flag(settings, "following");
        mobType = number(settings, "mobType");
        Player.autoSkills = flag(settings, "autoSkills");
        Player.avoidPlayers = flag(settings, "avoidPlayers");
        Player.autoCycle = flag(settings, "autoCycle");
        Player.autoLoot = flag(settings, "autoLoot");
        Player.autoSwitchSkill = flag(settings, "autoSwitchSkill");
        Player.allowSkill31 = flag(settings, "allowSkill31");
        Player.healEnabled = flag(settings, "healEnabled");
        Player.healPercent = number(settings, "healPercent");
        Player.targetNormal = flag(settings, "targetNormal");
        Player.targetSilver = flag(settings, "targetSilver");
        Player.targetGold = flag(settings, "targetGold");
        useRotation = flag(settings, "useRotation");
        // For example "1, 3,,5" gives the parts 1, 3 and 5, so rotation is {1, 3, 5}; any part
        // that is not a number throws.
        Vector areas = list(settings.getProperty("rotation"), ",");
        rotation = new int[areas.size()];
        for (int i = 0; i < rotation.length; i++) {
            rotation[i] = Integer.parseInt((String) areas.elementAt(i));
        }
        // A blank value becomes null, which is the value that means no leader.
        leaderName = settings.getProperty("leaderName").trim();
        if (leaderName.length() == 0) leaderName = null;
        ranged = flag(settings, "ranged");
        // Both vectors are cleared before they are refilled, so a second load does not append to
        // the first one's points.
        waypointX.removeAllElements();
        waypointY.removeAllElements();
        Vector waypoints = list(settings.getProperty("waypoints"), " ");
        for (int i = 0; i < waypoints.size(); i++) {
            // Each waypoint is "x,y", and waypoints are split on spaces: "800,400 1200,400" gives
            // waypointX {800, 1200} and waypointY {400, 400}. A point with no comma throws
            // ArrayIndexOutOfBoundsException.
            String[] point = ((String) waypoints.elementAt(i)).split(",");
            waypointX.addElement(Integer.valueOf(point[0]));
            waypointY.addElement(Integer.valueOf(point[1]));
        }
        maxDistance = number(settings, "maxDistance");
        maxRange = number(settings, "maxRange");
        ignoreLoot = flag(settings, "ignoreLoot");
        manualMode = flag(settings, "manualMode");
        loot = list(settings.getProperty("loot"), ",");
        friends = list(settings.getProperty("friends"), ",");
    }

    private static int number(Properties settings, String key) {
        return Integer.parseInt(settings.getProperty(key).trim());
    }

    private static boolean flag(Properties settings, String key) {
        return settings.getProperty(key).trim().equals("true");
    }

    // The non-empty parts of a value
    private static Vector list(String value, String separator) {
        Vector parts = new Vector();
        // The separator is a regular expression; "," and " " match themselves. "a,,b " trims to
        // "a,,b" and splits to a, "" and b, so only a and b are kept. An empty value splits to one
        // empty part and gives an empty vector.
        String[] split = value.trim().split(separator);
        for (int i = 0; i < split.length; i++) {
            if (split[i].trim().length() > 0) parts.addElement(split[i].trim());
        }
        return parts;
    }
}

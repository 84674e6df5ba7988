/*
 * Tests each bot job against a local server. Each test feeds in server lines and checks the
 * command lines the bot sends back. Ticks run directly, or on a thread when they wait for a reply
 * such as a map line. Player, World, Session, BotConfig and Automation keep their state in static
 * fields, so a test sets the flags it depends on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;

// One test for each job of the program
public class JobsTest extends LocalServer {
    @Test
    public void startConnectsAndRunsTheChosenBot() throws Exception {
        // Copies bot.properties with "port=7777" replaced by the test server's port, so Main.main
        // runs on the real settings file; any other port text would be left unchanged.
        File settings = File.createTempFile("bot", ".properties");
        settings.deleteOnExit();
        FileWriter writer = new FileWriter(settings);
        writer.write(new String(Files.readAllBytes(Paths.get("bot.properties")), "UTF-8")
                .replace("port=7777", "port=" + serverPort()));
        writer.close();
        final String[] args = {settings.getPath()};
        // Keeps Main's awaitMapLoad waiting until the map line arrives.
        Session.loading = true;
        new Thread() {
            public void run() {
                try {
                    Main.main(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        accept();
        // The character stands at 520,400 with skill 10 (range 120 by 60, up to 3 targets) on map
        // 1, floor 400. Mob 9 is at 560, 40 away, so the bot's first attack names mob 9 alone with
        // no players.
        feed("me 1 Hoa 6 1000 1000 520 400 0 -1 -1 0", "skill 10 1 0 1000 120 60 3",
                "map 1 0 400 2000", "areas 12 3 7 20", "mob 9 5 10 10 500 560 400 2 0 0 0 0 0");
        expect("hits 1 9 -");
        // The anchor comes from the me line's x, read after the map loaded.
        assertEquals(520, BotConfig.anchorX);
        // Closing the link ends the reader, connected turns false and the automation loop exits.
        closeConnection();
        Automation.thread.join(5000);
        assertFalse(Automation.thread.isAlive());
    }

    @Test
    public void farmBotHitsTheNearestOfTheBiggestCrowd() throws Exception {
        // Lone mob 1 is at 380, and mobs 2, 3 and 4 stand close together at 600, 620 and 640.
        feed("mob 1 5 10 10 500 380 400 2 0 0 0 0 0", "mob 2 5 10 10 500 600 400 2 0 0 0 0 0",
                "mob 3 5 10 10 500 620 400 2 0 0 0 0 0", "mob 4 5 10 10 500 640 400 2 0 0 0 0 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        assertEquals(2, Player.current().target.id);
        // The bot selects skill 10 and then sends one hits line with all three crowd mobs and no
        // players.
        assertEquals("use 10\nhits 1 2,3,4 -\n", sent());
        assertTrue(Player.current().inCombat);
        // With no skill selected yet, the crowd goes uncapped and the bot still picks
        Player.current().target = null;
        // With lastSkill null, attackWidth is 0, yet a target must still be chosen.
        Player.current().lastSkill = null;
        bot.reset();
        bot.tick();
        assertEquals(2, Player.current().target.id);
    }

    @Test
    public void huntBotTakesTopmostThenLeftmostAndAdoptsTheEmptiestArea() throws Exception {
        // Mobs 2 and 3 at y 390 are higher than mob 1 at 400, and of those two, mob 3 at x 600 is
        // further left than mob 2 at 620, so mob 3 is taken.
        feed("mob 1 5 10 10 500 540 400 2 0 0 0 0 0", "mob 2 5 10 10 500 620 390 2 0 0 0 0 0",
                "mob 3 5 10 10 500 600 390 2 0 0 0 0 0");
        HuntBot bot = new HuntBot();
        bot.reset();
        bot.tick();
        assertEquals(3, Player.current().target.id);
        // With every mob gone, a new hunt bot's tick is expected to set lastArea to 1 and lastX to
        // -1.
        feed("gone 1", "gone 2", "gone 3");
        HuntBot idle = new HuntBot();
        idle.reset();
        idle.tick();
        assertEquals(1, idle.lastArea);
        assertEquals(-1, idle.lastX);
    }

    @Test
    public void specialMobsAreTrackedPreferredAndForgotten() throws Exception {
        Player.autoCycle = false;
        // Mob 2 has rank 100 against mob 1's rank 10; it is chosen and listed first even though
        // mob 1 at 520 is nearer.
        BotConfig.maxDistance = 50;
        feed("mob 1 5 10 10 500 520 400 2 0 0 0 0 0", "mob 2 5 10 100 500 600 400 2 0 0 0 0 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        assertEquals(2, Player.current().target.id);
        assertEquals("use 10\nhits 1 2,1 -\n", sent());
        feed("gone 2");
        assertEquals(0, AutoBot.targets.size());
        // Mob 3 is level 30 and elite with 9000 hp at 1500, yet it is still tracked; the map line
        // then clears the targets.
        feed("mob 3 7 30 30 9000 1500 400 2 1 1 0 0 0");
        assertEquals(1, AutoBot.targets.size());
        feed("map 1 0 400 2000");
        assertEquals(0, AutoBot.targets.size());
    }

    @Test
    public void dodgeDropsTheTargetAndReturnsToThePreviousSpot() throws Exception {
        Player.autoCycle = false;
        feed("mob 1 5 10 10 500 560 400 2 0 0 0 0 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        // The character moves to 700 and a new mob appears at 800, which becomes the target.
        feed("gone 1", "me 1 Hoa 6 1000 1000 700 400 0 -1 -1 0", "mob 2 5 10 10 500 800 400 2 0 0 0 0 0");
        bot.tick();
        assertEquals(2, Player.current().target.id);
        sent();
        printed();
        // An elite mob 10 away from the character makes the bot print a line containing "Né" and
        // walk back to 500,400.
        feed("mob 3 7 30 30 9000 710 400 2 1 1 0 0 0");
        bot.tick();
        assertTrue(printed().contains("Né"));
        assertEquals("move 500 400\n", sent());
    }

    @Test
    public void playersToAvoidInterruptAndAreDroppedOnceHarmless() throws Exception {
        Player.autoCycle = false;
        Automation.enabled = true;
        // Pointing the automation thread at the test thread lets an interrupt raised while the
        // line is applied be seen through Thread.interrupted, which also clears the flag.
        Automation.thread = Thread.currentThread();
        feed("player 2 Ke 2 700 400 700 3 0 0");
        Automation.enabled = false;
        assertTrue(Thread.interrupted());
        feed("mob 1 5 10 10 500 560 400 2 0 0 0 0 0");
        HuntBot bot = new HuntBot();
        bot.reset();
        bot.tick();
        // While the faction 3 player stands near, the tick attacks nothing; once the player's
        // faction is 0, the attack goes out.
        assertTrue(printed().contains("Né"));
        assertEquals("", sent());
        feed("player 2 Ke 2 700 400 700 0 0 0");
        bot.tick();
        assertEquals("use 10\nhits 1 1 -\n", sent());
    }

    @Test
    public void lootIsPickedUpThenTheBotGoesBack() throws Exception {
        Player.autoCycle = false;
        // Drop 7 at 520 and drop 8 at 540; only drop 7 is tried, four times, before the bot walks
        // back to 500,400.
        feed("drop 7 50 19 0 520 400 520 400", "drop 8 60 19 0 540 400 540 400");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        assertEquals("move 520 400\npick 7\npick 7\npick 7\npick 7\nmove 500 400\n", sent());
        assertTrue(((Drop) World.drops.elementAt(0)).taken);
    }

    @Test
    public void farmBotChangesAreaThroughTheNpcAndTheLeaderSaysWhere() throws Exception {
        // Party member Lan stands at 450 and NPC 13 at 300, and the bot follows the leader.
        feed("player 2 Lan 6 450 400 800 0 0 0", "party 1 2", "npc 13 300 400 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.following = true;
        // Runs on a thread because the tick waits for the map line: the bot walks to the NPC,
        // cancels and asks for zone 1, and after the map line for area 1 it sends the chat line.
        Thread tick = tickLater(bot);
        expect("move 300 400");
        expect("cancel");
        expect("zone 1 -1");
        feed("map 1 1 400 2000");
        tick.join();
        assertEquals("chat khu 1\n", sent());
        assertEquals(1, bot.targetArea);
    }

    @Test
    public void deathWithNoReviverRespawns() throws Exception {
        // The character is at 0 hp and party member Ke, of job 2, is the only other member, so the
        // bot asks to respawn; Automation.running stays set until the new me and map lines arrive.
        feed("player 2 Ke 2 450 400 800 0 0 0", "party 1 2", "me 1 Hoa 6 0 1000 500 400 0 -1 -1 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        Thread tick = tickLater(bot);
        expect("respawn");
        assertTrue(Automation.running);
        feed("me 1 Hoa 6 1000 1000 500 400 0 -1 -1 0", "map 1 0 400 2000");
        tick.join();
        assertFalse(Automation.running);
        assertFalse(AutoBot.isDown());
    }

    @Test
    public void reviverWalksToTheDeadMemberAndCasts() throws Exception {
        Player.autoCycle = false;
        // Skill 30 has type 4, a 5000 ms cooldown and a single target, and party member Lan lies
        // at 600,400 with 0 hp.
        feed("skill 30 4 0 5000 0 0 1", "player 2 Lan 6 600 400 0 0 0 0", "party 1 2");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        // The bot walks to Lan, sends the revive for member 2 and leaves skill 30 selected.
        assertEquals("move 600 400\nrevive 2\n", sent());
        assertEquals(30, Player.current().lastSkill.info.id);
    }

    @Test
    public void waypointModeTakesTheMobFoundAtAWaypoint() throws Exception {
        // Two waypoints, at 800,400 and 1200,400.
        BotConfig.ranged = true;
        BotConfig.waypointX.removeAllElements();
        BotConfig.waypointY.removeAllElements();
        BotConfig.waypointX.addElement(Integer.valueOf(800));
        BotConfig.waypointY.addElement(Integer.valueOf(400));
        BotConfig.waypointX.addElement(Integer.valueOf(1200));
        BotConfig.waypointY.addElement(Integer.valueOf(400));
        // No mob at any waypoint and no area change: the tick ends, and nothing is sent
        Player.autoCycle = false;
        FarmBot bot = new FarmBot();
        bot.reset();
        Thread tick = tickLater(bot);
        // A join with a timeout followed by isAlive shows that the tick ended within two seconds.
        tick.join(2000);
        assertFalse(tick.isAlive());
        // Mob 9 at 1210 is 10 from the second waypoint, so the bot moves there and focuses it.
        feed("mob 9 5 10 10 500 1210 400 2 0 0 0 0 0");
        bot.reset();
        bot.tick();
        assertEquals("move 1200 400\nfocus 9\n", sent());
        assertEquals(9, Player.current().target.id);
        // With no skill selected yet, the mob is still found at the waypoint
        Player.current().lastSkill = null;
        bot.reset();
        bot.tick();
        assertEquals("move 1200 400\nfocus 9\n", sent());
    }

    @Test
    public void navigateEscapesAsksForTheMapPicksTheAreaAndWalksBack() throws Exception {
        HuntBot bot = new HuntBot();
        bot.reset();
        bot.lastArea = 2;
        bot.lastX = 600;
        bot.lastY = 400;
        // The character starts on map 140, away from its home map.
        feed("map 140 0 400 2000");
        Thread tick = tickLater(bot);
        expect("cancel");
        feed("me 1 Hoa 6 0 1000 500 400 0 -1 -1 0"); // the wait ends early
        tick.join();
        // From map 5, the tick asks for map 1, asks NPC 13 for area 2 (lastArea), then walks to
        // lastX,lastY at 600,400; the map lines leave no target.
        feed("me 1 Hoa 6 1000 1000 500 400 0 -1 -1 0", "map 5 0 400 2000");
        tick = tickLater(bot);
        expect("map 1");
        feed("map 1 0 400 2000", "npc 13 500 400 0");
        expect("zone 2 -1");
        feed("map 1 2 400 2000");
        expect("move 600 400");
        tick.join();
        assertNull(Player.current().target);
    }

    @Test
    public void aCoolingSkillGivesWayToAReadyBuff() throws Exception {
        // Skill 20 is type 2 with buff group 5 and an 8000 ms cooldown. The first tick attacks
        // with skill 10; on the second, skill 10 is cooling down, so buff 20 is used and then
        // cancelled.
        feed("skill 20 2 5 8000 0 0 1", "mob 1 5 10 10 500 560 400 2 0 0 0 0 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        assertEquals("use 10\nhits 1 1 -\n", sent());
        bot.tick();
        assertEquals("use 20\ncancelskill\n", sent());
    }

    @Test
    public void areaAttackPutsTheHitListOnTheCharacter() throws Exception {
        // Player 4 has faction 3 and stands at 600,380, among the mobs at 560 and 620.
        feed("mob 1 5 10 10 500 560 400 2 0 0 0 0 0", "mob 2 5 10 10 500 620 400 2 0 0 0 0 0",
                "player 4 Ke 2 600 380 700 3 0 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        assertEquals("use 10\nhits 1 1,2 4\n", sent());
        // The hit list holds the map first, then the mobs, then the players; map 1's reference is
        // mapRefs[0].
        HitTarget[] hits = Player.current().hitTargets;
        assertEquals(3, hits.length);
        assertEquals(2, hits[1].mob.id);
        assertEquals(4, hits[2].player.id);
        assertEquals(World.mapRefs[0], hits[0].map);
        // The route: nearest point next, on the ground when walking
        Vector points = new Vector();
        points.addElement(new Position(900, 300));
        points.addElement(new Position(620, 400));
        // From 560,400, point 620,400 is 60 away and 900,300 is 354, so 620 comes first. Because
        // the route walks, 900 lands at the ground y of 400.
        Vector route = Pathfinder.findPath(points, new Position(560, 400), false);
        assertEquals(620, ((Position) route.elementAt(1)).x);
        assertEquals(900, ((Position) route.elementAt(2)).x);
        assertEquals(400, ((Position) route.elementAt(2)).y);
    }
}

/*
 * Checks the rules the bots apply to mobs, drops, areas, skills and settings, through the socket
 * harness it inherits. Each test feeds server lines, runs a FarmBot or HuntBot tick, then asserts
 * on shared static state (AutoBot.targets, the current target), on the lines the client sent, or
 * on what it printed. Settings, the character and the starting map come from the inherited setup,
 * so tests change flags such as Player.autoCycle only after it has run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules the jobs rest on
public class RulesTest extends LocalServer {
    @Test
    public void considerTargetTracksEliteAndPromotesByRank() throws Exception {
        // With level 10, rank 100 is ten times the level (silver) and 1000 a hundred times (gold).
        // The expected list keeps mobs 2, 3, 5 and 8 and drops the plain, odd-rank, status-0 and
        // state-3 mobs. The second line for mob 2 updates it instead of adding it twice.
        feed("mob 1 5 10 10 500 900 400 2 0 0 0 0 0", // plain rank
                "mob 2 5 10 100 500 900 400 2 0 0 0 0 0", // 10 x level: silver
                "mob 3 5 10 1000 500 900 400 2 0 0 0 0 0", // 100 x level: gold
                "mob 4 5 10 50 500 900 400 2 0 0 0 0 0", // any other rank
                "mob 5 7 30 30 500 900 400 2 0 1 0 0 0", // elite
                "mob 6 5 10 100 500 900 400 0 0 0 0 0 0", // status 0
                "mob 7 5 10 100 500 900 400 2 3 0 0 0 0", // state 3
                "mob 8 5 10 20 500 900 400 2 1 0 0 0 0", // already state 1
                "mob 2 5 10 100 400 900 400 2 0 0 0 0 0"); // again
        // Builds "id:state " for each tracked mob in list order.
        StringBuffer tracked = new StringBuffer();
        for (int i = 0; i < AutoBot.targets.size(); i++) {
            Mob mob = (Mob) AutoBot.targets.elementAt(i);
            tracked.append(mob.id).append(':').append(mob.state).append(' ');
        }
        assertEquals("2:1 3:2 5:0 8:1 ", tracked.toString());
    }

    @Test
    public void masksAllowTiers() throws Exception {
        FarmBot farm = new FarmBot();
        farm.reset();
        // FarmBot's mask is 1 with no flags, and 5 with the first and third flags.
        assertEquals(1, farm.buildMask(false, false, false));
        assertEquals(5, farm.buildMask(true, false, true));
        Player.autoCycle = false;
        Player.targetNormal = false; // mask 2: silver only
        // Mob 1 is plain (rank equals level) and mob 2 is in state 3, so with only silver allowed
        // FarmBot picks neither.
        feed("mob 1 5 10 10 500 560 400 2 0 0 0 0 0", "mob 2 5 10 10 500 580 400 2 3 0 0 0 0");
        farm.tick();
        assertNull(Player.current().target);
        // Removing the plain mob leaves mob 2 as HuntBot's only choice.
        feed("gone 1");
        HuntBot hunt = new HuntBot();
        hunt.reset();
        // HuntBot's mask is -1, every bit set, so it targets the state-3 mob FarmBot passed over.
        assertEquals(-1, hunt.buildMask(false, false, false));
        hunt.tick();
        assertEquals(2, Player.current().target.id);
    }

    // Whether a FarmBot beside this mob dodges
    private boolean dodges(String mob) throws Exception {
        feed("map 1 0 400 2000", mob);
        FarmBot bot = new FarmBot();
        bot.reset();
        // Clears the captured output so only this tick's printing is checked; "Né" marks a dodge.
        printed();
        bot.tick();
        return printed().contains("Né");
    }

    @Test
    public void dangerIsATrackedMobTheMaskDoesNotCover() throws Exception {
        Player.autoCycle = false;
        String silver = "mob 1 5 10 100 500 540 400 2 0 0 0 0 0";
        assertFalse(dodges(silver));
        // Rank 1200 is a hundred times level 12, so this mob is gold and outside the mask.
        assertTrue(dodges("mob 1 6 12 1200 500 540 400 2 0 0 0 0 0")); // gold
        assertTrue(dodges("mob 1 7 30 30 500 540 400 2 1 1 0 0 0")); // elite
        assertFalse(dodges("mob 1 7 30 30 500 540 400 2 3 1 0 0 0")); // state 3
        // This mob is 150 away, beyond the 100 the check covers.
        assertFalse(dodges("mob 1 7 30 30 500 650 400 2 1 1 0 0 0")); // beyond 100
        // Without the silver bit the same silver mob no longer passes the mask, so it counts as
        // danger.
        Player.targetSilver = false;
        assertTrue(dodges(silver));
        Player.targetGold = true; // the gold bit turns the check off
        assertFalse(dodges("mob 1 7 30 30 500 540 400 2 1 1 0 0 0"));
    }

    @Test
    public void areaChangesWrapAndPickTheEmptiestArea() throws Exception {
        // Twelve areas with one player each, and an NPC at the character's own position.
        feed("areas 1 1 1 1 1 1 1 1 1 1 1 1", "npc 13 500 400 0");
        FarmBot farm = new FarmBot();
        farm.reset();
        farm.cycleArea(-1); // the last area, 11: the next block of five is 15, wrapped to 3
        assertTrue(sent().endsWith("zone 3 -1\n"));
        // Areas hold 5, 2, 9 and 2 players; areas 1 and 3 tie as emptiest, and the character is in
        // area 0.
        feed("map 1 0 400 2000", "areas 5 2 9 2", "npc 13 500 400 0");
        HuntBot hunt = new HuntBot();
        hunt.reset();
        hunt.cycleArea(0); // of the two emptiest, the first after the current one
        assertTrue(sent().endsWith("zone 1 -1\n"));
    }

    @Test
    public void lootRules() throws Exception {
        Player.autoCycle = false;
        feed("item 1 51 3 1",
                "drop 1 50 19 0 520 400 520 400", // lootable, category 19
                "drop 2 50 3 0 530 400 530 400", // lootable, but the party is small
                "drop 3 51 3 1 540 400 540 400", // lootable, usable and held
                "drop 4 60 19 0 550 400 550 400", // not on the list
                "drop 5 -1 19 0 560 400 560 400", // id -1
                "drop 6 50 19 0 950 400 950 400", // beyond maxRange
                "drop 7 50 19 0 570 400 570 400", "miss 7", "miss 7"); // two failed pickups
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        String picks = "pick 1\npick 1\npick 1\npick 1\nmove 540 400\npick 3\npick 3\npick 3\n"
                + "pick 3\nmove 560 400\npick 5\npick 5\npick 5\npick 5\n";
        // Each lootable drop gets four pick lines after a move to it; the first needs no move
        // back. Drops 2, 4 and 6 are skipped, drop 5 with id -1 is picked, drop 7 is only walked
        // to, and the run ends at the anchor, 500,400.
        assertEquals("move 520 400\n" + picks + "move 570 400\nmove 500 400\n", sent());
    }

    @Test
    public void aReviverGetsTwoSecondsBeforeTheRespawn() throws Exception {
        // The character has 0 HP while party member Lan is nearby.
        feed("player 2 Lan 6 450 400 800 0 0 0", "party 1 2", "me 1 Hoa 6 0 1000 500 400 0 -1 -1 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        assertTrue(printed().contains("Chờ hồi sinh!"));
        bot.tick();
        assertEquals("", sent());
        Thread.sleep(2000);
        // The tick runs on its own thread so the test can read respawn and answer it whether or
        // not the tick waits; join then waits for it to finish.
        Thread tick = tickLater(bot);
        expect("respawn");
        feed("me 1 Hoa 6 1000 1000 500 400 0 -1 -1 0", "map 1 0 400 2000");
        tick.join();
    }

    @Test
    public void skillSwitchingRules() throws Exception {
        feed("buff 21 2 5 60", // group 5 is active for a minute
                "skill 70 2 1 9000 0 0 1", // 67 to 72: never
                "skill 31 2 2 9000 0 0 1", // only when allowed
                "skill 15 2 3 9000 0 0 1", // heal: only below healPercent
                "skill 20 2 5 9000 0 0 1", // its group is active
                "skill 7 1 0 9000 120 60 3", // needs an unstunned target
                "mob 1 5 10 10 500 560 400 2 0 0 0 0 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        AutoBot.pendingSkill.lastUse = System.currentTimeMillis(); // the attack cools down
        AutoBot.pendingSkill.cooldown = 60000;
        // Trace: with skill 10 cooling, 7 is the only usable skill; after allowing 31 it comes
        // next; at 399 of 1000 HP (39.9%, under the loaded healPercent of 40) heal 15 is used.
        bot.tick();
        assertTrue(sent().startsWith("use 7\n"));
        Player.allowSkill31 = true;
        bot.tick();
        assertTrue(sent().startsWith("use 31\n"));
        feed("me 1 Hoa 6 399 1000 500 400 0 -1 -1 0");
        bot.tick();
        assertTrue(sent().startsWith("use 15\n"));
    }

    @Test
    public void settingsLoad() throws Exception {
        // Reloads the shipped file, since the setup moved the anchor after loading it.
        BotConfig.load("bot.properties");
        assertEquals("localhost", BotConfig.host);
        assertEquals(7777, BotConfig.port);
        assertEquals(-1, BotConfig.mobType);
        assertTrue(Player.autoSwitchSkill);
        assertFalse(Player.allowSkill31);
        assertEquals(40, Player.healPercent);
        assertArrayEquals(new int[] {0, 2}, BotConfig.rotation);
        assertNull(BotConfig.leaderName);
        assertEquals(Integer.valueOf(640), BotConfig.waypointX.elementAt(1));
        assertEquals(Integer.valueOf(390), BotConfig.waypointY.elementAt(1));
        Item item = new Item();
        item.id = 51;
        assertTrue(BotConfig.isLootable(item));
        item.id = 60;
        assertFalse(BotConfig.isLootable(item));
        assertTrue(BotConfig.isFriend("Lan"));
    }

    @Test
    public void crowdCountsOnlyMobsTheFilterAllows() throws Exception {
        // Mobs 1 to 3 (type 5) lie 120 to 140 to the left; to the right sit one type-5 mob and
        // three type-6 mobs. Only the type-5 mobs count, so the nearest of the left group, mob 1
        // at 380, is chosen.
        BotConfig.mobType = 5;
        feed("mob 1 5 10 10 500 380 400 2 0 0 0 0 0", "mob 2 5 10 10 500 370 400 2 0 0 0 0 0",
                "mob 3 5 10 10 500 360 400 2 0 0 0 0 0", "mob 4 5 10 10 500 600 400 2 0 0 0 0 0",
                "mob 5 6 12 12 500 610 400 2 0 0 0 0 0", "mob 6 6 12 12 500 620 400 2 0 0 0 0 0",
                "mob 7 6 12 12 500 630 400 2 0 0 0 0 0");
        FarmBot bot = new FarmBot();
        bot.reset();
        bot.tick();
        assertEquals(1, Player.current().target.id);
    }

    @Test
    public void rangedOrderComparesTierFirst() throws Exception {
        // Plain mob 1 is 60 away and silver mob 2 about 112 away; HuntBot picks mob 1.
        feed("mob 1 5 10 10 500 560 400 2 0 0 0 0 0", "mob 2 5 10 100 500 600 350 2 0 0 0 0 0");
        HuntBot bot = new HuntBot();
        bot.reset();
        bot.tick();
        assertEquals(1, Player.current().target.id);
    }
}

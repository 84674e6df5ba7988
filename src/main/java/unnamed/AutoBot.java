/*
 * Shared base for automated combat bots: subclasses implement tick and drive it through
 * combatTick, collectDrops, navigate and handleDeath. Tracked mobs come in through considerTarget
 * and tracked players through considerPlayer, and both lists are static, so every AutoBot instance
 * sees the same ones. combatTick checks for danger, keeps or replaces the current target through
 * selectTarget (which uses seekTarget in waypoint mode), then may revive a party member, prefer
 * silver or gold mobs, choose a skill and send hits. The hit lists built there are later read by
 * sendAreaAttack. reset should run before ticking so the area, home map, cursor and skill fields
 * hold their start values.
 */
package unnamed;

import java.util.Vector;

/**
 * Instance fields hold per-bot position and area state; the static fields, pendingSkill and the
 * mob, player and hit lists, are shared by all bots.
 */
public abstract class AutoBot {
    // States
    public boolean following;
    /**
     * Area recorded by selectTarget in ranged mode when no target or loot is found; values 157 to
     * 159 switch ranged selection to first-elite-wins. reset sets it to -1.
     */
    public int lastArea;
    /**
     * Channel the bot last asked to move to, set by navigate, cycleArea and changeArea; -1 after
     * reset.
     */
    public int targetArea;

    /**
     * When true, buildMask returns -1 (all tiers), selectTarget orders mobs by tier, then top,
     * then left, and combatTick skips the silver and gold preference.
     */
    public boolean ranged;
    /**
     * Player position at the moment engageTarget last accepted a target; selectTarget sets both to
     * -1 in ranged mode when it finds neither target nor loot.
     */
    public int lastX, lastY;
    /**
     * Written by seekTarget before it moves and by engageTarget from the old lastX and lastY.
     * combatTick walks back here after a dodge, and collectDrops also accepts drops within
     * maxRange of it.
     */
    private int prevX, prevY; // position before moving to target (where character was before)
    /**
     * Default skill for combatTick, copied from the player's lastSkill in reset; it also caps the
     * crowd count in selectTarget through maxTargets.
     */
    public static Skill pendingSkill;
    /**
     * reset copies the player's inCombat flag here.
     */
    public static boolean autoAttack;
    /**
     * Map id captured by reset.
     */
    public int homeMap;
    /**
     * Player tick value captured by reset.
     */
    public long savedTicks;
    /**
     * Wall-clock milliseconds when reset ran.
     */
    public long startTime;
    /**
     * Cleared by reset.
     */
    public AutoBot linkedBot;
    /**
     * Cleared by resetTimers and handleDeath.
     */
    public static boolean skipping;

    // Shared
    private static Vector nearbyPlayers = new Vector();
    /**
     * Set while handleDeath waits up to two seconds for a party member to revive this player.
     */
    private static boolean waitingRevive = false;
    /**
     * Start of that wait in milliseconds; -1 until the first wait begins.
     */
    private static long reviveWaitStart = -1;

    /**
     * Time of the last in-range skill use. combatTick picks a new target after 5000 ms without an
     * attack, and selectTarget only looks for loot or a new area once 1000 ms have passed.
     */
    private long lastAttackTime;

    private static Vector areaTargets = new Vector();
    private static Vector areaPlayers = new Vector();

    // Constructor
    public AutoBot() {
        // Zero makes the first elapsed-time checks in combatTick and selectTarget count as long
        // ago.
        lastAttackTime = 0;
    }

    // Mob targeting (static)
    public static Vector targets = new Vector();

    /**
     * Elite mobs skip every check. A non-elite mob is rejected when its status is 0, its state is
     * 3 or its rank equals its level. A state-0 mob is promoted by rank: level 5 with rank 50
     * becomes state 1, rank 500 becomes state 2, and any other rank is rejected.
     */
    public static void considerTarget(Mob mob) {
        if (!mob.elite) {
            // State 3 mobs and mobs whose rank equals their level are never tracked unless they
            // are elite.
            if (mob.status == 0 || mob.state == 3 || mob.rank == mob.data().level) return;

            // The promotion writes to the mob itself, so a later call sees the new state and skips
            // this block.
            if (mob.state == 0) {
                if (mob.rank == 10 * mob.data().level)
                    mob.state = 1;
                else if (mob.rank == 100 * mob.data().level)
                    mob.state = 2;
                else
                    return;
            }
        }

        // A mob already in the list is not added a second time, so repeated calls are harmless.
        if (!targets.contains(mob)) {
            targets.addElement(mob);
        }
    }

    public static void removeTarget(Mob mob) {
        targets.removeElement(mob);
    }

    public static void clearTargets() {
        targets.removeAllElements();
    }

    /**
     * Acts as a refresh: calling it again for the same player adds or removes the entry as its
     * faction or party id changes. The current player is never tracked.
     */
    public static void considerPlayer(Player player) {
        Player self = Player.current();
        if (player == self) return;

        if (nearbyPlayers.contains(player)) {
            // Already tracked — drop once neither faction 3 nor in our party
            if (player.faction == 3 || player.partyId == self.id) return;
            nearbyPlayers.removeElement(player);
        } else {
            // Not tracked — add and interrupt automation if close
            if (player.faction != 3 && player.partyId != self.id) return;
            nearbyPlayers.addElement(player);
            // The interrupt fires only when a player is first added and lies within 300 units on
            // both axes, not on later calls for the same player.
            if (Automation.enabled && Math.abs(self.x - player.x) <= 300
                    && Math.abs(self.y - player.y) <= 300) {
                Automation.interrupt();
            }
        }
    }

    public static void clearPlayers() {
        nearbyPlayers.removeAllElements();
    }

    // Control
    public void reset() {
        // -1 marks that no area has been chosen yet.
        lastArea = -1;
        targetArea = -1;
        ranged = false;
        linkedBot = null;

        homeMap = Player.current().mapId;
        savedTicks = Player.current().lastTick;
        startTime = System.currentTimeMillis();
        following = false;

        // A cursor of -1 makes combatTick run seekTarget first in waypoint mode; slot 0 starts the
        // rotation at its first entry.
        BotConfig.cursor = -1;
        BotConfig.slot = 0;

        // The player's last skill becomes the default attack skill for combatTick.
        pendingSkill = Player.current().lastSkill;
        autoAttack = Player.current().inCombat;
        // Also clears skipping and stamps the last action time.
        resetTimers();
    }

    /**
     * Clears skipping and records the current time as BotConfig's last action time.
     */
    protected void resetTimers() {
        skipping = false;
        BotConfig.lastActionTime = System.currentTimeMillis();
    }

    /**
     * True when hp is 0 or below, or mode is 14 or 5; combatTick also leaves players in those
     * modes out of area hits.
     */
    protected static boolean isDown() {
        if (Player.current().hp > 0
                && Player.current().mode != 14
                && Player.current().mode != 5) {
            return false;
        }
        return true;
    }

    // Navigation
    protected final void navigate(int targetMap, int channel, int x, int y)
            throws InterruptedException {
        // Leave the 139-148 maps first unless the destination is one of them
        if (!(targetMap >= 139 && targetMap <= 148)
                && Session.mapId >= 139 && Session.mapId <= 148) {
            // Only the escape runs on this call; navigate must be called again on a later tick to
            // travel on.
            escapeAndWait();
            return;
        }

        // While a change to targetMap is under way, it sleeps 100 ms and goes on to the channel
        // step. Otherwise it requests the map, sleeping 2000 ms if the request is accepted, and
        // returns either way.
        if (Session.mapId != targetMap) {
            if (Session.isChanging(targetMap))
                Thread.sleep(100);
            else {
                if (Session.requestChannel(targetMap))
                    Thread.sleep(2000);
                return;
            }
        }

        // Channel
        if (channel == -1) {
            // Channel -1 restarts the rotation at slot 0. Without a rotation, cycleArea(-1)
            // wraps to the last area and searches from there. Values below -1 select nothing.
            if (BotConfig.useRotation) {
                // Restarting at slot 0 makes changeArea's next step go to rotation entry 1.
                BotConfig.slot = 0;
                targetArea = BotConfig.rotation[0];
                switchArea(targetArea);
            } else {
                // With channel -1 the index becomes the last area; for example, with 10 areas the
                // search starts from index 9.
                cycleArea(channel);
            }
        } else if (channel >= 0) {
            // A concrete channel is switched to directly, with no rotation or search.
            switchArea(channel);
        }

        // Move to spot
        if (x > 0 && y > 0) {
            // Only positive coordinates move the player; the target is cleared so the next combat
            // tick selects afresh at the new spot.
            Player.moveTo(x, y);
            Player.current().target = null;
        }
    }

    /**
     * With item 37 or 35 held, it moves straight to the floor height at the same x. Otherwise it
     * steps 200 units sideways from NPC 13 if that NPC is within 200 units, then cancels the
     * current action. In both cases it then polls every 100 ms for up to 5 seconds.
     */
    protected static void escapeAndWait() throws InterruptedException {
        Player player = Player.current();
        if (Player.hasItem(37) || Player.hasItem(35)) {
            Player.moveTo(player.x, Session.floorY);
        } else {
            Npc npc = World.findNpc(13);
            if (npc != null && Math.abs(npc.x - player.x) <= 200 && Math.abs(npc.y - player.y) <= 200) {
                // Example: an NPC at x 500 sends the player to 300, and one at x 150 sends it to
                // 350.
                Player.moveTo(npc.x > 200 ? npc.x - 200 : npc.x + 200, npc.y);
            }
            NetworkClient.getNetwork().cancelAction();
        }
        long start = System.currentTimeMillis();
        // The wait ends early as soon as hp falls to 0.
        while (player.hp > 0 && System.currentTimeMillis() - start < 5000)
            Thread.sleep(100);
    }

    /**
     * Called on repeated ticks while dead. The first call that finds a living job-6 party member
     * other than this player starts a two-second wait. Calls within that wait return, and once it
     * ends the respawn goes ahead without checking the party again.
     */
    protected static void handleDeath() {
        Player player = Player.current();

        // Wait for revival if a living party member has job 6
        if (waitingRevive) {
            // The flag is cleared after two seconds, so the respawn below runs on this same call.
            if (System.currentTimeMillis() - reviveWaitStart < 2000) return;
            waitingRevive = false;
        } else if (Player.autoSkills && World.partyMembers.size() > 0) {
            for (int i = 0; i < World.partyMembers.size(); i++) {
                PartyMember member = (PartyMember) World.partyMembers.elementAt(i);
                if (member.id != player.id && member.player != null &&
                        member.player.hp > 0 && member.player.job.id == 6) {
                    World.announce("Chờ hồi sinh!");
                    reviveWaitStart = System.currentTimeMillis();
                    waitingRevive = true;
                    return;
                }
            }
        }

        // Tracked mobs are dropped because the respawn moves the player to a new map.
        targets.removeAllElements();
        skipping = false;
        // Automation.running stays true only while the respawn request and the map load are in
        // progress.
        Automation.running = true;
        NetworkClient.getNetwork().requestRespawn();
        Session.awaitMapLoad();
        Automation.running = false;
    }

    /**
     * Does nothing if the channel is already current. With NPC 13 usable (state not 15), it walks
     * to within 22 units and sends item slot -1. Otherwise only maps 99, 103 and 134–137 can switch,
     * using the slot of item 37 or 35. On any other map nothing is sent.
     */
    private static void switchArea(int channel) throws InterruptedException {
        // The switch is skipped on the current channel, so repeated calls cost nothing.
        if (Session.channel == channel) return;

        Npc npc = World.findNpc(13);

        int itemSlot = -1;
        if (npc != null && npc.state != 15) {
            if (Math.abs(npc.x - Player.current().x) > 22 ||
                    Math.abs(npc.y - Player.current().y) > 22) {
                Player.moveTo(npc.x, npc.y);
            }
        } else {
            switch (Session.mapId) {
                case 99:
                case 103:
                case 134:
                case 135:
                case 136:
                case 137:
                    itemSlot = Player.findItemSlot(37);
                    // Item 37 is tried first and item 35 only when 37 is not found.
                    if (itemSlot < 0) itemSlot = Player.findItemSlot(35);
                    if (itemSlot < 0) {
                        return;
                    }
                    break;
                default:
                    return;
            }
        }

        // On the NPC path itemSlot stays -1; the call waits for the map to load, then another 100
        // ms.
        NetworkClient.getNetwork().switchChannel(channel, itemSlot);
        Session.awaitMapLoad();
        Thread.sleep(100);
    }

    /**
     * A follower whose name differs from the configured leader does nothing, and targetArea keeps
     * its old value. Otherwise it applies the same NPC-or-item gate as switchArea, then cancels
     * the current action, pauses automation, picks the next channel and switches.
     */
    protected final void cycleArea(int currentChannel) throws InterruptedException {
        if (following && BotConfig.leaderName != null &&
                !Player.current().name.equals(BotConfig.leaderName)) return;

        World world = World.instance();
        Npc npc = World.findNpc(13);
        int nextChannel = -1;
        int itemSlot = -1;

        if (npc != null && npc.state != 15) {
            if (Math.abs(npc.x - Player.current().x) > 22 ||
                    Math.abs(npc.y - Player.current().y) > 22) {
                Player.moveTo(npc.x, npc.y);
            }
        } else {
            switch (Session.mapId) {
                case 99:
                case 103:
                case 134:
                case 135:
                case 136:
                case 137:
                    itemSlot = Player.findItemSlot(37);
                    if (itemSlot < 0) itemSlot = Player.findItemSlot(35);
                    if (itemSlot < 0) {
                        // When no switch is possible, targetArea falls back to the current
                        // channel so callers see where the bot stays.
                        targetArea = Session.channel;
                        return;
                    }
                    break;
                default:
                    targetArea = Session.channel;
                    return;
            }
        }

        // Ongoing actions are stopped before the channel is switched.
        NetworkClient.getNetwork().cancelAction();
        Automation.pause();

        // The index is clamped into the table: -1 (or any negative value) becomes the last area,
        // and too large a value becomes 0.
        int index = currentChannel;
        if (index < 0) {
            index = world.areaPlayerCounts.length - 1;
        } else if (index >= world.areaPlayerCounts.length) {
            index = 0;
        }

        // Farm bots jump to the start of the next block of five
        if (this instanceof FarmBot) {
            // Example with 10 areas: index 7 gives (1 + 1) * 5 = 10, which wraps to 0, and index 3
            // gives 5.
            nextChannel = ((index / 5) + 1) * 5;
            nextChannel %= world.areaPlayerCounts.length;
        } else {
            // Picks the area with the fewest players, excluding the current one. On ties, the
            // first found after the current index wins.
            int fewestPlayers = -1;
            // Visits every other index once, starting just after the current one and wrapping, so
            // the current area is never chosen.
            for (int i = (index + 1) % world.areaPlayerCounts.length;
                 i != index; i = (i + 1) % world.areaPlayerCounts.length) {
                // Strict less-than keeps the earliest area in visiting order when counts are
                // equal.
                if (fewestPlayers == -1 || world.areaPlayerCounts[i] < fewestPlayers) {
                    nextChannel = i;
                    fewestPlayers = world.areaPlayerCounts[i];
                }
            }
        }

        NetworkClient.getNetwork().switchChannel(nextChannel, itemSlot);
        // targetArea is set once the request is sent, before the new map has finished loading.
        targetArea = nextChannel;
        Session.awaitMapLoad();

        // Announce the new area to the party if we lead it
        if (isPartyLeader()) {
            // The chat line is "khu" followed by the channel number, as in changeArea.
            NetworkClient.getNetwork().sendChat("khu " + nextChannel);
        }

        Thread.sleep(100);
    }

    // ── Farm mode filtering ──────────────────────────────────────────────────

    private static boolean isAcceptable(Mob mob, int targetFilter) {
        // Rejects type 202 mobs with status 8 and, when the filter is 0 or more, every other type;
        // a filter of -1 accepts any type.
        if ((mob.typeId == 202 && mob.status == 8)
                || targetFilter >= 0 && mob.typeId != targetFilter) return false;
        return true;
    }

    // True when the mask is negative or has the bit for this tier
    private static boolean tierAllowed(int tier, int flags) {
        // Tiers 0 to 3 map to bits 1, 2, 4 and 8. Example: flags 5 allow tiers 0 and 2 but reject
        // tier 1. With flags 0 or more, any tier outside 0 to 3 is rejected.
        return !(flags >= 0 && (tier != 0 || (flags & 1) <= 0)
                && (tier != 1 || (flags & 2) <= 0)
                && (tier != 2 || (flags & 4) <= 0)
                && (tier != 3 || (flags & 8) <= 0));
    }

    /**
     * Folds the three tier choices into bits 1, 2 and 4, as read by tierAllowed and hasDangerNear;
     * bit 8 is never set here.
     */
    public final int buildMask(boolean normal, boolean silver, boolean gold) {
        // -1 lets tierAllowed accept every tier.
        if (ranged) return -1;
        int flags = 0;
        if (normal) flags |= 1;
        if (silver) flags |= 2;
        if (gold) flags |= 4;
        // With nothing chosen it falls back to 1, normal mobs only. Example: silver and gold gives
        // 6.
        return flags != 0 ? flags : 1;
    }

    /**
     * Masks of 4 or more, meaning the gold bit is set, report no danger at all. Otherwise it scans
     * the tracked mobs, removing inactive ones, and reports danger when a matching mob lies within
     * 100 units on both axes.
     */
    private boolean hasDangerNear(int flags, int x, int y) {
        if (flags >= 4) return false;

        for (int i = 0; i < targets.size(); i++) {
            Mob mob = (Mob) targets.elementAt(i);
            if (mob.state != 0 && mob.hp > 0 && mob.status != 0) {
                boolean match;

                // A mob counts as danger if it is state 3 (except for FarmBot and HuntBot), elite
                // without both silver and gold bits, state 1 without the silver bit, or state 2
                // without the gold bit. With the ranged mask -1 only state 3 matches.
                if (mob.state == 3) {
                    match = !(this instanceof FarmBot || this instanceof HuntBot);
                } else if ((!mob.elite || (flags & 6) == 6)
                        && (mob.state != 1 || (flags & 2) != 0)
                        && (mob.state != 2 || (flags & 4) != 0)) {
                    match = false;
                } else {
                    match = true;
                }

                if (match && Math.abs(x - mob.x) <= 100
                        && Math.abs(y - mob.y) <= 100) {
                    return true;
                }
            } else {
                // Entries with state 0, no hp or status 0 are pruned in place; i-- keeps the next
                // element from being skipped after the shift.
                targets.removeElement(mob);
                i--;
            }
        }

        return false;
    }

    /**
     * Player avoidance applies only when Player.avoidPlayers is set and the bot is not a FarmBot.
     */
    private boolean hasNearbyPlayer(int x, int y) {
        if (!Player.avoidPlayers || this instanceof FarmBot) return false;

        for (int i = 0; i < nearbyPlayers.size(); i++) {
            Player player = (Player) nearbyPlayers.elementAt(i);
            if (Math.abs(x - player.x) <= 300
                    && Math.abs(y - player.y) <= 300) {
                return true;
            }
        }

        return false;
    }

    // ── Target selection ─────────────────────────────────────────────────────
    // Ranged: lowest tier first, then topmost, then leftmost
    // Otherwise: tier and crowd size first, then distance

    protected static Mob findTargetAt(int x, int y) {
        // Picks the active mob whose spawn point is nearest to (x, y) by the larger of the two
        // axis distances, within a box around that point; on equal distances the earliest mob in
        // World.mobs is kept.
        Mob best = null;
        Player player = Player.current();

        // Example: attack width 50 at x 200 gives a horizontal range of 140 to 260.
        int left = x - player.attackWidth() - 10;
        int right = x + player.attackWidth() + 10;
        // Jobs 0, 1, 3 and 5 reach a further 40 units upward.
        int top = y - player.attackHeight() - (player.job.id == 0 || player.job.id == 1 || player.job.id == 3 || player.job.id == 5 ? 40 : 0);
        int bottom = y + player.attackHeight();
        // Example: attack height 60 at y 100 gives 160, capped to 130.
        if (bottom > y + 30) bottom = y + 30;

        int minDist = -1;

        for (int i = 0; i < World.mobs.size(); i++) {
            Mob mob = (Mob) World.mobs.elementAt(i);

            int dx = Math.abs(x - mob.spawnX);
            int dy = Math.abs(y - mob.spawnY);
            int dist = dx > dy ? dx : dy;

            // Status 0 and 1 mobs are never chosen here, which matches the filters in
            // selectTarget.
            if (left <= mob.spawnX && mob.spawnX <= right
                    && top <= mob.spawnY && mob.spawnY <= bottom
                    && mob.status != 0 && mob.status != 1
                    && (minDist == -1 || dist < minDist)) {
                best = mob;
                minDist = dist;
            }
        }

        return best;
    }

    /**
     * Walks the configured waypoints from the cursor. It stops at the first one that is clear of
     * danger and players, has a mob in reach, and whose mob spawn is also clear; there it records
     * the previous position, moves, sets the target and focuses the mob. When area cycling is
     * allowed it keeps looping in the new area after each full pass.
     */
    protected final void seekTarget(int filterFlags, boolean canCycle)
            throws InterruptedException {
        // Precondition: the waypoint lists are non-empty and of equal size, because both are read
        // at the same cursor; callers only get here when waypointX has entries.
        if (BotConfig.cursor < 0 || BotConfig.cursor >= BotConfig.waypointX.size())
            BotConfig.cursor = 0;

        while (true) {
            int x = ((Integer) BotConfig.waypointX.elementAt(BotConfig.cursor)).intValue();
            int y = ((Integer) BotConfig.waypointY.elementAt(BotConfig.cursor)).intValue();
            Mob found = findTargetAt(x, y);

            if ((!hasDangerNear(filterFlags, x, y) && !hasNearbyPlayer(x, y))
                    && found != null && !hasDangerNear(filterFlags, found.spawnX, found.spawnY)) {
                prevX = Player.current().x;
                prevY = Player.current().y;
                Player.moveTo(x, y);
                Player.current().target = found;
                NetworkClient.getNetwork().focusMob(found.id);
                Thread.sleep(100);
                return;
            }

            BotConfig.cursor++;

            // After a full pass through the waypoints, the cursor wraps and either moves to the
            // next area before trying again or leaves the search to the next tick.
            if (BotConfig.cursor == BotConfig.waypointX.size()) {
                BotConfig.cursor = 0;
                if (Player.autoCycle && canCycle) {
                    changeArea();
                } else {
                    return;
                }
            }
        }
    }

    /**
     * In waypoint mode it delegates to seekTarget and returns the mob within reach of the player's
     * new position, which may be null. Otherwise it scores every mob that passes the filters and
     * engages the best one. If none is found, it may look for loot and then change area.
     */
    protected Mob selectTarget(Player player, int typeFilter, int filterFlags,
                               Player leader, boolean canCycle) throws InterruptedException {
        // Waypoint mode: cursor-based
        if (BotConfig.ranged && BotConfig.waypointX.size() > 0) {
            seekTarget(filterFlags, canCycle);
            return findTargetAt(player.x, player.y);
        }

        int bestScore = -1;
        int bestY = -1;
        int bestX = -1;
        int bestDistance = -1;
        Mob best = null;
        Vector mobs = World.mobs;

        for (int i = 0; i < mobs.size(); i++) {
            Mob mob = (Mob) mobs.elementAt(i);

            // Dead, inactive (status 0 or 1), wrong-type and disallowed-tier mobs are excluded
            // before any costlier check.
            if (mob == null || mob.hp <= 0 || mob.status == 0 ||
                    mob.status == 1 || !isAcceptable(mob, typeFilter) ||
                    !tierAllowed(mob.state, filterFlags)) continue;

            // Skip if far from party leader
            if (leader != null &&
                    leader.id != Player.current().id &&
                    Geometry.distance(mob.x, mob.y, leader.x, leader.y) > 1000)
                continue;

            // Skip if a tracked mob is close
            if (hasDangerNear(filterFlags, mob.spawnX, mob.spawnY)) continue;

            // Skip if player nearby
            if (hasNearbyPlayer(mob.spawnX, mob.spawnY)) continue;

            // When ranged, bestScore holds the best mob's tier.
            if (ranged) {
                // For last areas 157–159, the first elite mob that passes the filters is taken
                // at once.
                if (lastArea == 157 || lastArea == 158 || lastArea == 159) {
                    // Only elite mobs qualify in these areas, and the break ends the scan at the
                    // first one; if no elite passes, best stays null.
                    if (mob.elite) {
                        best = mob;
                        break;
                    }
                } else if (bestY == -1 || mob.state < bestScore
                        || mob.state == bestScore && (mob.y < bestY
                        || mob.y == bestY && mob.x < bestX)) {
                    // Example: state 0 at y 40 beats state 1 at y 10; between two state-0 mobs at
                    // y 40, the smaller x wins.
                    bestScore = mob.state;
                    bestY = mob.y;
                    bestX = mob.x;
                    best = mob;
                }
            } else {
                // Max distance check
                if (BotConfig.maxDistance != -1) {
                    // A maxDistance of -1 turns off the limit around the configured anchor point.
                    int distance = Geometry.distance(BotConfig.anchorX, BotConfig.anchorY,
                            mob.x, mob.y);
                    if (distance > BotConfig.maxDistance) {
                        continue;
                    }
                }
                // The count includes the mob itself. It is capped at the pending skill's
                // maxTargets when there is one.
                int nearby = 0;
                // Neighbours are counted around the mob's spawn point within 100 units
                // horizontally and 50 vertically, using the same filters as the outer loop.
                for (int j = 0; j < mobs.size(); j++) {
                    Mob other = (Mob) mobs.elementAt(j);
                    if (other != null && other.hp > 0 && other.status != 0 &&
                            other.status != 1 && isAcceptable(other, typeFilter) &&
                            tierAllowed(other.state, filterFlags) &&
                            Math.abs(other.spawnX - mob.spawnX) <= 100 &&
                            Math.abs(other.spawnY - mob.spawnY) <= 50) {
                        nearby++;
                    }
                }
                if (pendingSkill != null && nearby > pendingSkill.maxTargets) {
                    nearby = pendingSkill.maxTargets;
                }

                // Packs tier above crowd size. Example: state 1 with 3 nearby gives 16 + 3 = 19,
                // which beats any state-0 mob because the count uses only 4 bits.
                int score = mob.state << 4 | nearby & 15;
                // When following another player, distance is measured from the leader, otherwise
                // from this player.
                int distance = (leader != null &&
                        leader.id != Player.current().id)
                        ? Geometry.distance(leader.x, leader.y, mob.x, mob.y)
                        : Geometry.distance(player.x, player.y, mob.x, mob.y);

                // bestScore starts at -1, so the first scored mob always wins; equal scores go to
                // the closer mob.
                if (score > bestScore || score == bestScore && distance < bestDistance) {
                    bestScore = score;
                    bestDistance = distance;
                    best = mob;
                }
            }
        }

        // Engage mob
        if (best != null) {
            // engageTarget may clear the player's target if the mob is out of reach, but the mob
            // is still returned to combatTick.
            engageTarget(best);
            return best;
        } else if (System.currentTimeMillis() - this.lastAttackTime > 1000L) {
            boolean hasDrop = false;
            if (!(this instanceof FarmBot || BotConfig.ignoreLoot)) {
                Player me = Player.current();
                for (int i = 0; i < World.drops.size(); i++) {
                    Drop drop = (Drop) World.drops.elementAt(i);
                    // A drop counts if a job-1 player sees item 218, if its category is 19, or if
                    // it is lootable and either the party has more than two members or it is a
                    // usable item already held.
                    if ((me.job.id != 1 || drop.item.id != 218) &&
                            drop.item.category != 19 &&
                            (!BotConfig.isLootable(drop.item) ||
                                    Player.countParty() <= 2 && (!drop.item.usable ||
                                            !Player.hasItem(drop.item.id)))) continue;
                    // A negative maxRange means any distance; drops whose origin is near a tracked
                    // player are ignored.
                    if ((BotConfig.maxRange < 0 ||
                            Geometry.distance(me.x, me.y, drop.x, drop.y) < BotConfig.maxRange) &&
                            !hasNearbyPlayer(drop.originX, drop.originY)) {
                        hasDrop = true;
                        break;
                    }
                }
            }
            // A drop in range keeps the bot here for collectDrops. Without one, ranged mode
            // records the area and clears lastX and lastY, and other modes change area if cycling
            // is allowed.
            if (!hasDrop) {
                if (ranged) {
                    int area = Session.findChannel(Session.mapId);
                    if (area >= 0) this.lastArea = area;
                    this.lastY = -1;
                    this.lastX = -1;
                    Thread.sleep(500L);
                } else if (canCycle && Player.autoCycle) {
                    this.changeArea();
                }
            }
        }

        return null;
    }

    /**
     * Accepts the mob only if it can be reached. It shifts the old engagement point into prevX and
     * prevY, records the current position, sets the target and waits 200 ms; otherwise it clears
     * the player's target.
     */
    private void engageTarget(Mob mob) throws InterruptedException {
        if (mob != null) {
            Player player = Player.current();
            if (Player.canReach(mob.x, mob.y)) {
                prevX = lastX;
                prevY = lastY;
                lastX = player.x;
                lastY = player.y;
                player.target = mob;
                Thread.sleep(200);
                return;
            }
            player.target = null;
        }
    }

    // Stores the collected area targets on the player; with more than one,
    // also passes their positions to the pathfinder.
    public static void sendAreaAttack(MapRef map) {
        // Mobs fill the array first and players after them. Each entry uses mapRefs[map.id - 1],
        // so map ids are expected to start at 1.
        if (areaTargets.size() > 0 || areaPlayers.size() > 0) {
            HitTarget[] hits = new HitTarget[areaTargets.size() + areaPlayers.size()];
            for (int i = 0; i < areaTargets.size(); i++) {
                hits[i] = new HitTarget();
                hits[i].map = World.mapRefs[map.id - 1];
                hits[i].mob = (Mob) areaTargets.elementAt(i);
            }
            for (int i = 0; i < areaPlayers.size(); i++) {
                hits[i + areaTargets.size()] = new HitTarget();
                hits[i + areaTargets.size()].map = World.mapRefs[map.id - 1];
                hits[i + areaTargets.size()].player = (Player) areaPlayers.elementAt(i);
            }

            if (hits.length > 1) {
                Position startPt = new Position();
                if (hits[0].mob != null) {
                    // Mobs are located by spawn point and players by current position, both for
                    // the start point here and for the nodes below.
                    startPt = new Position(hits[0].mob.spawnX, hits[0].mob.spawnY);
                } else if (hits[0].player != null) {
                    startPt = new Position(hits[0].player.x, hits[0].player.y);
                }
                Vector nodes = new Vector();
                for (int i = 1; i < hits.length; i++) {
                    if (hits[i].mob != null) {
                        nodes.addElement(new Position(hits[i].mob.spawnX, hits[i].mob.spawnY));
                    } else if (hits[i].player != null) {
                        nodes.addElement(new Position(hits[i].player.x, hits[i].player.y));
                    }
                    // The break after index 6 limits the pathfinder to at most six nodes after the
                    // start point.
                    if (i > 5) break;
                }
                Pathfinder.findPath(nodes, startPt, Player.current().isAirborne());
            }
            // The hits are stored even when only one target was collected.
            Player.current().hitTargets = hits;
        }
    }

    // True when following and the first party member is this player
    private boolean isPartyLeader() {
        return following && World.partyMembers.size() > 0
                && ((PartyMember) World.partyMembers.firstElement()).id == Player.current().id;
    }

    /**
     * With a rotation, the slot advances and wraps: with 3 entries, slot 2 goes to 0. A leader
     * announces the new area. Without a rotation, the least crowded other area is searched from
     * the current channel.
     */
    private void changeArea() throws InterruptedException {
        if (BotConfig.useRotation) {
            BotConfig.slot = (BotConfig.slot + 1) % BotConfig.rotation.length;
            targetArea = BotConfig.rotation[BotConfig.slot];
            switchArea(targetArea);
            if (isPartyLeader()) {
                NetworkClient.getNetwork().sendChat("khu " + targetArea);
            }
        } else {
            cycleArea(Session.channel);
        }
    }

    /**
     * Scratch list cleared and refilled on each collectDrops call.
     */
    private static Vector lootDrops = new Vector();

    /**
     * Gathers every acceptable untaken drop, visits each one, then returns to the saved position
     * and target. It does nothing when loot is ignored or isStunned is true.
     */
    protected final void collectDrops() {
        if (BotConfig.ignoreLoot) return;

        Player player = Player.current();

        if (isStunned()) return;

        lootDrops.removeAllElements();
        // The same tier mask as combat is used so looting avoids the same dangerous mobs.
        int mask = buildMask(Player.targetNormal, Player.targetSilver, Player.targetGold);

        for (int i = 0; i < World.drops.size(); i++) {
            Drop drop = (Drop) World.drops.elementAt(i);
            if (drop.taken) continue;

            // A job-1 player wants item 218 in any case. Otherwise a drop must be lootable or have
            // item id -1, and there must be more than two party members, or the item must be in
            // category 19, or it must be usable and already held.
            boolean wanted =
                    player.job.id == 1 && drop.item.id == 218 ||
                            (BotConfig.isLootable(drop.item) || drop.item.id == -1) &&
                                    (Player.countParty() > 2 ||
                                            drop.item.category == 19 ||
                                            drop.item.usable &&
                                                    Player.hasItem(drop.item.id));

            // Distances from the anchor are checked per axis with strict less-than. A drop within
            // maxRange of either the current position or the previous position is accepted.
            if (wanted && !hasDangerNear(mask, drop.x, drop.y) &&
                    (BotConfig.maxDistance < 0 || Math.abs(BotConfig.anchorX - drop.x) < BotConfig.maxDistance &&
                            Math.abs(BotConfig.anchorY - drop.y) < BotConfig.maxDistance) &&
                    !hasNearbyPlayer(drop.x, drop.y) &&
                    (BotConfig.maxRange < 0 || Geometry.distance(player.x, player.y, drop.x, drop.y) < BotConfig.maxRange || prevX > 0 && prevY > 0 && Geometry.distance(prevX, prevY, drop.x, drop.y) < BotConfig.maxRange)) {
                lootDrops.addElement(drop);
            }
        }

        if (lootDrops.size() > 0) {
            int saveX = player.x;
            int saveY = player.y;
            Mob saveTarget = player.target;

            for (int i = 0; i < lootDrops.size(); i++) {
                Drop drop = (Drop) lootDrops.elementAt(i);
                // The player moves to ground height under the drop rather than to the drop's own
                // y.
                Player.moveTo(drop.x, Session.groundY(drop.x, drop.y));
                player.currentDrop = drop;

                // Stop looting entirely when a player shows up or we die
                boolean aborted = false;
                int tries = 0;
                // At most four pickup requests per drop; retries stop once the drop's attempts
                // reach 2 or it is marked taken.
                while (tries < 4 && drop.attempts != 2 && !drop.taken) {
                    NetworkClient.getNetwork().pickUp(drop.dropId);
                    // A busy automation ends the retries, but the drop is still marked taken
                    // below.
                    if (Automation.isBusy()) break;
                    if (hasNearbyPlayer(player.x, player.y) ||
                            player.hp <= 0) {
                        aborted = true;
                        break;
                    }
                    tries++;
                }
                // On abort the current drop stays unmarked and the remaining drops are skipped.
                if (aborted) break;
                // Reaching this point marks the drop taken with a timestamp, whether or not a
                // pickup was confirmed.
                drop.taken = true;
                drop.takenAt = System.currentTimeMillis();
            }

            // Position and target are restored so combat picks up where it left off.
            Player.moveTo(saveX, saveY);
            player.target = saveTarget;
        }
    }

    /**
     * True only while in combat below full hp with at least one buff whose skill type is 12.
     */
    private static boolean isStunned() {
        Player player = Player.current();
        if (player.inCombat && player.hp < player.maxHp) {
            for (int i = 0; i < player.buffs.size(); i++) {
                Buff buff = (Buff) player.buffs.elementAt(i);
                if (buff != null && buff.skill.type == 12) {
                    return true;
                }
            }
        }
        return false;
    }

    // Main combat tick
    protected final void combatTick(int typeFilter, int filterFlags) throws InterruptedException {
        // Order per tick: danger check, target validation, revive, silver and gold preference,
        // then skill use. A revive or an area change ends the tick early.
        Player player = Player.current();
        if (isStunned()) return;

        // The leader is the first party member's player object, which may be null.
        Player leader = following && World.partyMembers.size() > 0
                ? ((PartyMember) World.partyMembers.firstElement()).player : null;

        // && binds tighter than ||: cycling is allowed when not following, when no leader is set,
        // or when this player is the named leader and automation is looting.
        boolean canCycle = !following ||
                BotConfig.leaderName == null ||
                player.name.equals(BotConfig.leaderName) &&
                        Automation.isLooting();

        Mob target = player.target;

        // Waypoint mode must seek first if no cursor yet
        if (BotConfig.ranged && BotConfig.waypointX.size() > 0 && BotConfig.cursor < 0) {
            seekTarget(filterFlags, canCycle);
            return;
        }

        boolean dodged = false;

        // Danger check
        if (hasDangerNear(filterFlags, player.x, player.y) ||
                hasNearbyPlayer(player.x, player.y) ||
                (target != null && hasDangerNear(filterFlags, target.spawnX, target.spawnY))) {
            // When danger is found, the bot either changes area and ends the tick or drops its
            // target, remembering that it dodged.
            World.announce("Né");
            if (Player.autoCycle && canCycle) {
                changeArea();
                return;
            }
            dodged = true;
            target = null;
        }

        // Validate current target
        if (target == null || target.status == 0
                || !isAcceptable(target, typeFilter) ||
                !tierAllowed(target.state, filterFlags) ||
                System.currentTimeMillis() - lastAttackTime > 5000L) {
            // A new target is chosen if the old one is gone, inactive, filtered out, or has not
            // been attacked for more than five seconds.
            target = selectTarget(player, typeFilter, filterFlags, leader, canCycle);
        }

        // Return to previous position if no target found after dodging
        if (target == null && dodged && prevX > 0 && prevY > 0) {
            // With no new target after a dodge, the bot walks back to where it stood before its
            // last move.
            Player.moveTo(prevX, prevY);
        }

        // Revive a fallen party member (job 6)
        if (Player.autoSkills && World.partyMembers.size() > 0 &&
                player.job.id == 6 && player.hp > 0) {
            // Only the first skill of type 4 is checked, because of the break below. If it is
            // ready, the bot walks to within 50 units of the first dead party member, waits,
            // targets and casts, then ends the tick.
            for (int i = 0; i < player.skills.size(); i++) {
                Skill reviveSkill = (Skill) player.skills.elementAt(i);
                if (reviveSkill != null && reviveSkill.info.type == 4) {
                    if (!reviveSkill.isCoolingDown()) {
                        for (int j = 0; j < World.partyMembers.size(); j++) {
                            PartyMember member = (PartyMember) World.partyMembers.elementAt(j);
                            if (member.id != player.id && member.player != null && member.player.hp <= 0) {
                                Player dead = member.player;
                                if (Math.abs(player.x - dead.x) > 50 ||
                                        Math.abs(player.y - dead.y) > 50) {
                                    Player.moveTo(dead.x, dead.y);
                                }
                                Thread.sleep(500L);
                                NetworkClient.getNetwork().targetPartyMember(member.id);
                                reviveSkill.lastUse = System.currentTimeMillis();
                                reviveSkill.cast = true;
                                player.castSkill(World.skillSlots[reviveSkill.info.id], 0);
                                Thread.sleep(1000L);
                                return;
                            }
                        }
                    }
                    // A revive skill on cooldown stops the search so other skills are not checked.
                    break;
                }
            }
        }

        // Prefer tracked silver/gold mobs
        if (Player.autoLoot && !ranged &&
                (target == null || target.state == 0 && (filterFlags & 6) != 0)) {
            // Runs when there is no target or a normal-tier target while silver or gold is wanted;
            // the first tracked mob of a wanted tier that passes the filters replaces it.
            boolean wantSilver = (filterFlags & 2) != 0;
            boolean wantGold = (filterFlags & 4) != 0;

            for (int i = 0; i < targets.size(); i++) {
                Mob mob = (Mob) targets.elementAt(i);
                if (mob.hp <= 0 || mob.status == 0 ||
                        mob.status == 1 || hasDangerNear(filterFlags, mob.spawnX, mob.spawnY) ||
                        hasNearbyPlayer(mob.spawnX, mob.spawnY) ||
                        !isAcceptable(mob, typeFilter)) continue;
                if ((wantSilver && mob.state == 1) || (wantGold && mob.state == 2)) {
                    target = mob;
                    // The local target is replaced even if engageTarget clears the player's target
                    // because the mob is unreachable.
                    engageTarget(mob);
                    break;
                }
            }
        }

        // Use offensive skill
        if (pendingSkill != null && target != null &&
                (typeFilter == -1 || target.typeId == typeFilter) &&
                tierAllowed(target.state, filterFlags)) {
            Skill skill = pendingSkill;
            // When the pending skill is cooling down, the first candidate within 300 ms of ready
            // that passes the checks below is used instead; if none passes, the pending skill
            // stays.
            if (pendingSkill.isCoolingDown() && Player.autoSwitchSkill) {
                find_skill:
                for (int i = 0; i < player.skills.size(); i++) {
                    Skill candidate = (Skill) player.skills.elementAt(i);
                    // Candidates of type 2 skip ids 67 to 72, id 31 unless allowed, and id 15
                    // unless healing is needed. For example, maxHp 1000 with healPercent 40 sets
                    // the threshold at 400.
                    if (candidate != null && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                        if (candidate.info.type == 2) {
                            if (candidate.info.id < 67 || candidate.info.id > 72) {
                                if (Player.allowSkill31 || candidate.info.id != 31) {
                                    if (candidate.info.id != 15 || Player.healEnabled && player.hp < player.maxHp * Player.healPercent / 100) {
                                        // Seconds since the epoch; a buff is treated as still
                                        // active while duration minus the seconds since its start
                                        // is at least 2.
                                        int now = (int) (System.currentTimeMillis() / 1000L);
                                        for (int j = 0; j < player.buffs.size(); j++) {
                                            Buff active = (Buff) player.buffs.elementAt(j);
                                            if (active != null && (active.skill.buffGroup == candidate.info.buffGroup || candidate.info.id == 58 && active.skill.type == 7) &&
                                                    active.duration - (now - active.startSec) >= 2) {
                                                // A matching buff with time left skips the whole
                                                // candidate, not just this buff.
                                                continue find_skill;
                                            }
                                        }
                                    } else continue;
                                } else continue;
                            } else continue;
                        } else if (candidate.info.type == 3 && target.state == 0 && target.hp > target.rank / 2) {
                            // A type-3 skill against a normal target above half its rank is used,
                            // except id 4 when no healing is needed.
                            if (candidate.info.id == 4 && (!Player.healEnabled || player.hp >= player.maxHp * Player.healPercent / 100)) continue;
                        } else {
                            // Every other candidate must be id 7, 16, 25, 34 or 43, and not
                            // against a normal target below half its rank. Ids 7 and 16 need the
                            // target not stunned, 25 and 34 need it silenced, and 43 needs it
                            // bound.
                            if (candidate.info.id != 7 && candidate.info.id != 16 && candidate.info.id != 25 &&
                                    candidate.info.id != 34 && candidate.info.id != 43 || target.state == 0 &&
                                    target.hp < target.rank / 2 || (candidate.info.id == 7 || candidate.info.id == 16) && target.stunned ||
                                    (candidate.info.id == 25 || candidate.info.id == 34) && !target.silenced ||
                                    candidate.info.id == 43 && !target.bound) continue;
                        }
                        skill = candidate;
                        // The bot waits 500 ms after switching skills before using the chosen one.
                        Thread.sleep(500L);
                        break;
                    }
                }
            }
            // Only attack when the target is within the skill's reach
            if (skill.info.type != 1 && skill.info.type != 3 ||
                    Math.abs(player.x - target.x) <= skill.rangeX + 30 &&
                            Math.abs(player.y - target.y) <= skill.rangeY + 30) {
                // Type-2 skills are used and then cancelled. Every other type builds fresh hit
                // lists, which are sent even if they stay empty.
                NetworkClient.getNetwork().useSkill(skill.info.id);
                if (skill.info.type == 2) {
                    NetworkClient.getNetwork().cancelSkill();
                } else {
                    areaTargets.removeAllElements();
                    areaPlayers.removeAllElements();
                    // The lists are only filled when the skill is off cooldown. The target goes
                    // first, then other mobs within 100 by 50 units of its current position, then
                    // players, until maxTargets is reached; with maxTargets 3 that is the target
                    // plus two more.
                    if (target != null && System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                        areaTargets.addElement(target);
                        for (int i = 0; i < World.mobs.size() && areaTargets.size() + areaPlayers.size() < skill.maxTargets; i++) {
                            Mob other = (Mob) World.mobs.elementAt(i);
                            if (other.status != 0 && other.status != 1 && !other.equals(target) && target.x - 100 <= other.x && other.x <= target.x + 100 && target.y - 50 <= other.y && other.y <= target.y + 50 && tierAllowed(other.state, filterFlags) && (typeFilter == -1 || other.typeId == typeFilter)) {
                                areaTargets.addElement(other);
                            }
                        }
                        for (int i = 0; i < World.players.size() && areaTargets.size() + areaPlayers.size() < skill.maxTargets; i++) {
                            Player other = (Player) World.players.elementAt(i);
                            // Players in modes 14, 5 or 15, or on the friend list, are left out.
                            // Others need a matching faction or party or leader link, and a
                            // position within the skill's range of the target's spawn point.
                            if (other.mode != 14 && other.mode != 5 && other.mode != 15 && (other.faction == 3 || player.faction == 3 || other.faction == 1 && player.faction == 1 || player.partyId >= 0 && player.partyId == other.id || player.leaderId >= 0 && player.leaderId == other.id) && !BotConfig.isFriend(other.name) && target.spawnX - skill.rangeX <= other.x && other.x <= target.spawnX + skill.rangeX && target.spawnY - skill.rangeY <= other.y && other.y <= target.spawnY + skill.rangeY) {
                                areaPlayers.addElement(other);
                            }
                        }
                    }
                    NetworkClient.getNetwork().sendHits(areaTargets, areaPlayers, 1);
                }

                // The cooldown stamp and the cast happen only once the cooldown has passed; manual
                // mode skips the cast but still stamps the time.
                if (System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                    skill.lastUse = System.currentTimeMillis();
                    skill.cast = true;
                    if (!BotConfig.manualMode) {
                        player.castSkill(World.skillSlots[skill.info.id], 0);
                    }
                }

                // Updated on every in-range use, which keeps the five-second reselection from
                // firing during a fight.
                lastAttackTime = System.currentTimeMillis();
                // Skill 15 holds the bot for two seconds after use.
                if (skill.info.id == 15) {
                    Thread.sleep(2000L);
                }
            } else {
                // An out-of-range target is cleared from the player so the next tick selects
                // again.
                player.target = null;
            }
        }
    }

    public String toString() {
        // Returns an empty string.
        return "";
    }

    /**
     * Called by the automation loop for each step; subclasses compose the protected helpers here.
     */
    protected abstract void tick();
}

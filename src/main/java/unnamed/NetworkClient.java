/*
 * Holds the single connection to the game server. connect opens the socket and starts a reader
 * thread that passes each incoming line to apply, and the command methods each write one line
 * through the synchronized send. apply picks a branch by the line's first word and writes directly
 * into the static state of Player, World, Session and AutoBot, so the reader thread changes that
 * state while the automation thread reads it. connected turns false when the stream ends or fails,
 * and that ends the automation loop. send needs connect to have run first, because out is set only
 * there.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

// The link to the game server: one text line per request, and a reader that applies its lines
public class NetworkClient {
    /**
     * The one instance for the whole program, reached through getNetwork.
     */
    private static NetworkClient network = new NetworkClient();

    private PrintWriter out;
    /**
     * Volatile so the automation thread sees the reader's false without taking a lock.
     */
    private volatile boolean connected;

    public static NetworkClient getNetwork() {
        return network;
    }

    public void connect(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        // Autoflush is on, so each println reaches the server as soon as its line is written.
        out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
        final BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), "UTF-8"));
        // Set before the reader starts, so isConnected is already true when connect returns.
        connected = true;
        new Thread("reader") {
            public void run() {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        apply(line);
                    }
                } catch (IOException e) {
                    // The connection is gone
                } finally {
                    // Runs in finally, so the end of the stream, an IOException and any exception
                    // thrown from apply (a non-number field, for example) all mark the link
                    // closed.
                    connected = false;
                }
            }
        }.start();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Synchronized so that lines from the reader and automation threads are never interleaved on
     * the socket.
     */
    synchronized void send(String line) {
        out.println(line);
    }

    public void cancelAction() {
        send("cancel");
    }

    public void cancelSkill() {
        send("cancelskill");
    }

    public void focusMob(int mobId) {
        send("focus " + mobId);
    }

    public void useSkill(int skillId) {
        send("use " + skillId);
    }

    public void pickUp(int dropId) {
        send("pick " + dropId);
    }

    public void requestRespawn() {
        // Marks the session loading before sending, so Automation.isBusy reports true until the
        // map line comes and mapLoaded clears the flag; switchChannel does the same.
        Session.loading = true;
        send("respawn");
    }

    public void switchChannel(int channel, int itemSlot) {
        Session.loading = true;
        send("zone " + channel + " " + itemSlot);
    }

    public void sendChat(String text) {
        send("chat " + text);
    }

    public void targetPartyMember(int memberId) {
        send("revive " + memberId);
    }

    /**
     * Mob ids come first, then player ids, each joined by commas, with "-" for an empty list. Mobs
     * 2, 3 and 4 with no players and type 1 give "hits 1 2,3,4 -"; no mobs and player 4 give "hits
     * 1 - 4".
     */
    public void sendHits(Vector mobs, Vector players, int type) {
        StringBuffer line = new StringBuffer("hits ").append(type).append(' ');
        for (int i = 0; i < mobs.size(); i++) {
            line.append(i > 0 ? "," : "").append(((Mob) mobs.elementAt(i)).id);
        }
        line.append(mobs.size() > 0 ? " " : "- ");
        for (int i = 0; i < players.size(); i++) {
            line.append(i > 0 ? "," : "").append(((Player) players.elementAt(i)).id);
        }
        send(line.append(players.size() > 0 ? "" : "-").toString());
    }

    // Applies one line of the server's
    void apply(String line) {
        // Fields are split on single spaces, so a name cannot contain a space. A line with too few
        // fields throws ArrayIndexOutOfBoundsException.
        String[] w = line.split(" ");
        Player me = Player.current();
        // Fields: id, name, job, hp, maxHp, x, y, faction, party, leader, mode. "me 1 Hoa 6 1000
        // 1000 520 400 0 -1 -1 0" puts the character at 520,400 with full hp. lastTick records
        // when the line was applied.
        if (w[0].equals("me")) {
            me.id = number(w[1]);
            me.name = w[2];
            me.job.id = number(w[3]);
            me.hp = number(w[4]);
            me.maxHp = number(w[5]);
            me.x = number(w[6]);
            me.y = number(w[7]);
            me.faction = number(w[8]);
            me.partyId = number(w[9]);
            me.leaderId = number(w[10]);
            me.mode = number(w[11]);
            me.lastTick = System.currentTimeMillis();
        } else if (w[0].equals("skill")) {
            Skill skill = new Skill();
            skill.info.id = number(w[1]);
            skill.info.type = number(w[2]);
            skill.info.buffGroup = number(w[3]);
            skill.cooldown = number(w[4]);
            skill.rangeX = number(w[5]);
            skill.rangeY = number(w[6]);
            skill.maxTargets = number(w[7]);
            me.skills.addElement(skill);
            World.skillSlots[skill.info.id] = skill;
            if (me.lastSkill == null) me.lastSkill = skill;
        } else if (w[0].equals("buff")) {
            Buff buff = new Buff();
            buff.skill.id = number(w[1]);
            buff.skill.type = number(w[2]);
            buff.skill.buffGroup = number(w[3]);
            buff.duration = number(w[4]);
            // Stamped with the local clock in epoch seconds, since the line carries no start time.
            buff.startSec = (int) (System.currentTimeMillis() / 1000L);
            me.buffs.addElement(buff);
        } else if (w[0].equals("item")) {
            Item item = new Item();
            int slot = number(w[1]);
            item.id = number(w[2]);
            item.category = number(w[3]);
            item.usable = w[4].equals("1");
            // setSize pads the gaps with null, which findItemSlot skips, so a slot past the end
            // can be set directly.
            if (slot >= Player.items.size()) Player.items.setSize(slot + 1);
            Player.items.setElementAt(item, slot);
        } else if (w[0].equals("map")) {
            // Clears everything known of the old map before mapLoaded wakes the waiters, so a
            // woken awaitMapLoad never sees the old map's mobs, drops or targets.
            Session.mapId = me.mapId = number(w[1]);
            Session.channel = number(w[2]);
            Session.floorY = number(w[3]);
            Session.width = number(w[4]);
            World.mobs.removeAllElements();
            World.players.removeAllElements();
            World.npcs.removeAllElements();
            World.drops.removeAllElements();
            AutoBot.clearTargets();
            AutoBot.clearPlayers();
            me.target = null; // it was a mob of the last map
            Session.mapLoaded();
        } else if (w[0].equals("areas")) {
            // Counts by area index: "areas 12 3 7 20" gives {12, 3, 7, 20}, where
            // Session.findChannel picks area 1.
            int[] counts = new int[w.length - 1];
            for (int i = 0; i < counts.length; i++) counts[i] = number(w[i + 1]);
            World.instance().areaPlayerCounts = counts;
        } else if (w[0].equals("mob")) {
            // A known id is updated in place. The spawn point is set only on the first sighting,
            // from that line's position. "mob 9 5 10 10 500 560 400 2 0 0 0 0 0" is id 9, type 5,
            // level 10, rank 10, hp 500 at 560,400, status 2, state 0, with all four flags off.
            Mob mob = findMob(number(w[1]));
            if (mob == null) {
                mob = new Mob();
                mob.id = number(w[1]);
                mob.spawnX = number(w[6]);
                mob.spawnY = number(w[7]);
                World.mobs.addElement(mob);
            }
            mob.typeId = number(w[2]);
            mob.data().level = number(w[3]);
            mob.rank = number(w[4]);
            mob.hp = number(w[5]);
            mob.x = number(w[6]);
            mob.y = number(w[7]);
            mob.status = number(w[8]);
            mob.state = number(w[9]);
            mob.elite = w[10].equals("1");
            mob.stunned = w[11].equals("1");
            mob.silenced = w[12].equals("1");
            mob.bound = w[13].equals("1");
            AutoBot.considerTarget(mob);
        } else if (w[0].equals("gone")) {
            // An unknown id makes mob null, and removeElement(null) just finds nothing; status 0
            // is left on the object for any code still holding it.
            Mob mob = findMob(number(w[1]));
            if (mob != null) mob.status = 0; // no longer there
            World.mobs.removeElement(mob);
            AutoBot.removeTarget(mob);
        } else if (w[0].equals("player")) {
            // Fields: id, name, job, x, y, hp, faction, party, mode. "player 2 Ke 2 700 400 700 3
            // 0 0" is at 700,400 with 700 hp and faction 3.
            Player player = findPlayer(number(w[1]));
            if (player == null) {
                player = new Player();
                player.id = number(w[1]);
                World.players.addElement(player);
            }
            player.name = w[2];
            player.job.id = number(w[3]);
            player.x = number(w[4]);
            player.y = number(w[5]);
            player.hp = number(w[6]);
            player.faction = number(w[7]);
            player.partyId = number(w[8]);
            player.mode = number(w[9]);
            AutoBot.considerPlayer(player);
        } else if (w[0].equals("npc")) {
            // NPCs are keyed by template, so a second NPC with the same template overwrites the
            // first one's position and state.
            Npc npc = World.findNpc(number(w[1]));
            if (npc == null) {
                npc = new Npc();
                npc.template = number(w[1]);
                World.npcs.addElement(npc);
            }
            npc.x = number(w[2]);
            npc.y = number(w[3]);
            npc.state = number(w[4]);
        } else if (w[0].equals("drop")) {
            // Drops are always appended; a repeated drop id adds a second entry, and findDrop
            // returns the first one.
            Drop drop = new Drop();
            drop.dropId = number(w[1]);
            drop.item.id = number(w[2]);
            drop.item.category = number(w[3]);
            drop.item.usable = w[4].equals("1");
            drop.x = number(w[5]);
            drop.y = number(w[6]);
            drop.originX = number(w[7]);
            drop.originY = number(w[8]);
            World.drops.addElement(drop);
        } else if (w[0].equals("taken")) {
            // Marks the drop taken for any code still holding it, then takes it off the world
            // list.
            Drop drop = findDrop(number(w[1]));
            if (drop != null) drop.taken = true;
            World.drops.removeElement(drop);
        } else if (w[0].equals("miss")) {
            // Counts a failed pickup on the drop, if the drop is still known.
            Drop drop = findDrop(number(w[1]));
            if (drop != null) drop.attempts++;
        } else if (w[0].equals("party")) {
            // The list is rebuilt from scratch. A member's player is the character itself for its
            // own id, otherwise the player seen on this map, or null when that member is not here.
            World.partyMembers.removeAllElements();
            for (int i = 1; i < w.length; i++) {
                PartyMember member = new PartyMember();
                member.id = number(w[i]);
                member.player = member.id == me.id ? me : findPlayer(member.id);
                World.partyMembers.addElement(member);
            }
        } else if (w[0].equals("chat")) {
            // Prints everything after "chat ".
            System.out.println(line.substring(5));
        }
    }

    private static int number(String word) {
        return Integer.parseInt(word);
    }

    /**
     * Linear scans by id that return the first match or null.
     */
    private static Mob findMob(int id) {
        for (int i = 0; i < World.mobs.size(); i++) {
            Mob mob = (Mob) World.mobs.elementAt(i);
            if (mob.id == id) return mob;
        }
        return null;
    }

    private static Player findPlayer(int id) {
        for (int i = 0; i < World.players.size(); i++) {
            Player player = (Player) World.players.elementAt(i);
            if (player.id == id) return player;
        }
        return null;
    }

    private static Drop findDrop(int dropId) {
        for (int i = 0; i < World.drops.size(); i++) {
            Drop drop = (Drop) World.drops.elementAt(i);
            if (drop.dropId == dropId) return drop;
        }
        return null;
    }
}

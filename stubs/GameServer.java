// A stand-in for the game's server, for trying the client here; no part of the client.
// java stubs/GameServer.java stubs/world.txt [port] [damage]
// It sends the world file's lines to the client, prints each line the client sends, answers
// hits, pick, respawn, zone, map and move from its own state, and passes each line typed here
// to the client unchanged, applying it to its own state too.
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class GameServer {
    // The state: one line per thing, found by its kind (and id, where there can be several)
    static Vector world = new Vector();
    static final String SINGLE = " me map areas party ";
    static final String KINDS = SINGLE + "skill buff item mob player npc drop ";
    static PrintWriter client;
    static int damage = 100;

    public static void main(String[] args) throws Exception {
        BufferedReader file = new BufferedReader(
                new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        for (String line; (line = file.readLine()) != null; ) {
            if (line.trim().length() > 0 && !line.startsWith("#")) apply(line.trim());
        }
        Properties settings = new Properties();
        settings.load(new FileInputStream("bot.properties"));
        int port = Integer.parseInt(args.length > 1 ? args[1] : settings.getProperty("port").trim());
        if (args.length > 2) damage = Integer.parseInt(args[2]);

        new Thread() {
            public void run() {
                try {
                    BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = typed.readLine()) != null; ) {
                        type(line.trim());
                    }
                } catch (Exception e) {
                    System.out.println("standard input: " + e);
                }
            }
        }.start();

        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("stand-in game server on port " + port);
        while (true) {
            Socket socket = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            synchronized (world) {
                client = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
                send(new String[] {"me", "skill", "buff", "item"});
                sendMap();
            }
            System.out.println("client connected");
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println(line);
                synchronized (world) {
                    answer(line.split(" "));
                }
            }
            client = null;
            System.out.println("client left");
        }
    }

    // A typed line: kept, and passed to the client as it is
    static void type(String line) {
        synchronized (world) {
            try {
                apply(line);
                if (client != null) client.println(line);
            } catch (RuntimeException e) {
                System.out.println("not applied: " + e);
            }
        }
    }

    static void answer(String[] w) {
        if (w[0].equals("hits") && !w[2].equals("-")) {
            String[] ids = w[2].split(",");
            for (int i = 0; i < ids.length; i++) {
                String[] mob = find("mob " + ids[i]);
                if (mob == null) continue;
                mob[5] = String.valueOf(Integer.parseInt(mob[5]) - damage);
                tell(Integer.parseInt(mob[5]) > 0 ? String.join(" ", mob) : "gone " + ids[i]);
            }
        } else if (w[0].equals("pick")) {
            tell((find("drop " + w[1]) != null ? "taken " : "miss ") + w[1]);
        } else if (w[0].equals("respawn")) {
            String[] me = find("me");
            me[4] = me[5];
            tell(String.join(" ", me));
            sendMap();
        } else if (w[0].equals("zone") || w[0].equals("map")) {
            String[] map = find("map");
            map[w[0].equals("zone") ? 2 : 1] = w[1];
            apply(String.join(" ", map));
            sendMap();
        } else if (w[0].equals("move")) {
            String[] me = find("me");
            me[6] = w[1];
            me[7] = w[2];
            apply(String.join(" ", me));
        }
    }

    // Keeps the line and sends it
    static void tell(String line) {
        apply(line);
        client.println(line);
    }

    // Sends the map line, then what is on the map
    static void sendMap() {
        send(new String[] {"map", "mob", "player", "npc", "drop", "areas", "party"});
    }

    static void send(String[] kinds) {
        for (int k = 0; k < kinds.length; k++) {
            for (int i = 0; i < world.size(); i++) {
                String line = (String) world.elementAt(i);
                if (line.startsWith(kinds[k] + " ")) client.println(line);
            }
        }
    }

    // Keeps a line of the world, replacing the one it updates; gone and taken remove one
    static void apply(String line) {
        String[] w = line.split(" ");
        if (w[0].equals("gone") || w[0].equals("taken")) {
            int index = indexOf((w[0].equals("gone") ? "mob " : "drop ") + w[1]);
            if (index >= 0) world.removeElementAt(index);
        } else if (KINDS.contains(" " + w[0] + " ")) {
            int index = indexOf(SINGLE.contains(" " + w[0] + " ") ? w[0] : w[0] + " " + w[1]);
            if (index >= 0) world.setElementAt(line, index);
            else world.addElement(line);
        }
    }

    static int indexOf(String key) {
        for (int i = 0; i < world.size(); i++) {
            if ((world.elementAt(i) + " ").startsWith(key + " ")) return i;
        }
        return -1;
    }

    static String[] find(String key) {
        int index = indexOf(key);
        return index < 0 ? null : ((String) world.elementAt(index)).split(" ");
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;

/**
 * The tests' side of the socket: the real NetworkClient connects to it, the tests send it the
 * server's lines and read what it sends back. Each test starts with the shipped settings and a
 * fresh character (job 6, at 500,400, with attack skill 10, anchored there) on map 1, area 0,
 * of four areas. Mob lines: mob ID TYPE LEVEL RANK HP X Y STATUS STATE ELITE STUNNED SILENCED BOUND.
 */
public abstract class LocalServer {
    private static int sync;
    private ServerSocket server;
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;
    private PrintStream console = System.out;
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void connect() throws Exception {
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        BotConfig.load("bot.properties");
        BotConfig.anchorX = 500;
        BotConfig.anchorY = 400;
        Player me = Player.current();
        me.skills.removeAllElements();
        me.buffs.removeAllElements();
        me.lastSkill = null;
        Player.items.removeAllElements();
        World.partyMembers.removeAllElements();
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        NetworkClient.getNetwork().connect("localhost", server.getLocalPort());
        accept();
        feed("me 1 Hoa 6 1000 1000 500 400 0 -1 -1 0", "skill 10 1 0 1000 120 60 3",
                "map 1 0 400 2000", "areas 12 3 7 20");
    }

    @After
    public void close() throws Exception {
        socket.close();
        server.close();
        System.setOut(console);
    }

    protected void accept() throws Exception {
        socket = server.accept();
        socket.setSoTimeout(5000);
        out = new PrintWriter(socket.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    }

    // Sends the lines and waits until the client has applied them (a marker item in slot 0)
    protected void feed(String... lines) {
        for (int i = 0; i < lines.length; i++) out.println(lines[i]);
        sync++;
        out.println("item 0 " + -sync + " 0 0");
        long end = System.currentTimeMillis() + 5000;
        while (Player.findItemSlot(-sync) != 0 && System.currentTimeMillis() < end) Thread.yield();
        assertEquals(0, Player.findItemSlot(-sync));
    }

    // The lines the client has sent since the last call, up to a marker sent now
    protected String sent() throws Exception {
        NetworkClient.getNetwork().send("end");
        StringBuffer lines = new StringBuffer();
        for (String line = in.readLine(); !line.equals("end"); line = in.readLine()) {
            lines.append(line).append('\n');
        }
        return lines.toString();
    }

    // Reads the client's lines up to the one given
    protected void expect(String line) throws Exception {
        String read;
        do {
            read = in.readLine();
            assertNotNull("no " + line, read);
        } while (!read.equals(line));
    }

    // What the client printed since the last call
    protected String printed() throws Exception {
        String text = printed.toString("UTF-8");
        printed.reset();
        return text;
    }

    protected int serverPort() {
        return server.getLocalPort();
    }

    protected void closeConnection() throws Exception {
        socket.close();
    }

    protected static Thread tickLater(final AutoBot bot) {
        Thread thread = new Thread() {
            public void run() {
                bot.tick();
            }
        };
        thread.start();
        return thread;
    }
}

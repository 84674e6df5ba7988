package unnamed;

// Runs a bot's ticks in a thread of its own until the connection closes
public class Automation {
    public static boolean enabled;
    public static boolean running; // a respawn is under way: no interrupts
    static Thread thread;
    private static long resumeAt;

    public static void start(final AutoBot bot) {
        bot.reset();
        bot.following = BotConfig.following;
        enabled = true;
        thread = new Thread("automation") {
            public void run() {
                while (NetworkClient.getNetwork().isConnected()) {
                    long wait = resumeAt - System.currentTimeMillis();
                    try {
                        Thread.sleep(wait > 100 ? wait : 100);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts this wait short
                    }
                    bot.tick();
                }
                enabled = false;
            }
        };
        thread.start();
    }

    // Breaks the bot's current wait, unless a respawn is under way
    public static void interrupt() {
        if (!running && thread != null) thread.interrupt();
    }

    // Holds the next tick back for a moment
    public static void pause() {
        resumeAt = System.currentTimeMillis() + 1000;
    }

    public static boolean isBusy() {
        return running || Session.loading;
    }

    public static boolean isLooting() {
        return !BotConfig.ignoreLoot;
    }
}

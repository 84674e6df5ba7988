/*
 * Loads the settings, connects to the server with retries, waits for the first map, then starts a
 * HuntBot when the bot setting is "hunt" and a FarmBot otherwise. The anchor is taken from the
 * character's position once the map has loaded.
 */
package unnamed;

import java.net.ConnectException;

// The start: java -jar target/autobot.jar bot.properties
public class Main {
    public static void main(String[] args) throws Exception {
        BotConfig.load(args.length > 0 ? args[0] : "bot.properties");
        // The server may still be starting: try for ten seconds
        for (int tries = 1; ; tries++) {
            try {
                NetworkClient.getNetwork().connect(BotConfig.host, BotConfig.port);
                break;
            } catch (ConnectException e) {
                // Twenty tries spaced 500 ms apart make the ten seconds; the twentieth failure is
                // rethrown.
                if (tries == 20) throw e;
                Thread.sleep(500);
            }
        }
        Session.awaitMapLoad();
        AutoBot bot = BotConfig.bot.equals("hunt") ? new HuntBot() : new FarmBot();
        BotConfig.anchorX = Player.current().x;
        BotConfig.anchorY = Player.current().y;
        Automation.start(bot);
    }
}

package unnamed;

import java.io.IOException;

// The start: java -jar target/autobot.jar bot.properties
public class Main {
    public static void main(String[] args) throws IOException {
        BotConfig.load(args.length > 0 ? args[0] : "bot.properties");
        NetworkClient.getNetwork().connect(BotConfig.host, BotConfig.port);
        Session.awaitMapLoad();
        AutoBot bot = BotConfig.bot.equals("hunt") ? (AutoBot) new HuntBot() : new FarmBot();
        BotConfig.anchorX = Player.current().x;
        BotConfig.anchorY = Player.current().y;
        Automation.start(bot);
    }
}

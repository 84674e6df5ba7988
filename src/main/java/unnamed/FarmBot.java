package unnamed;

public class FarmBot extends AutoBot {
    protected void tick() {
        play(this, targetArea);
    }

    /**
     * One tick of a bot: while down, wait for a revive or respawn; away from the home map, go back
     * to it, to the area given and to the last spot; else fight, then loot.
     */
    static void play(AutoBot bot, int area) {
        try {
            if (isDown()) {
                handleDeath();
            } else if (Session.mapId != bot.homeMap) {
                bot.navigate(bot.homeMap, area, bot.lastX, bot.lastY);
                // Once the map has come, the same call picks the area and walks back
                if (Session.mapId == bot.homeMap) bot.navigate(bot.homeMap, area, bot.lastX, bot.lastY);
            } else {
                bot.combatTick(BotConfig.mobType,
                        bot.buildMask(Player.targetNormal, Player.targetSilver, Player.targetGold));
                bot.collectDrops();
            }
        } catch (InterruptedException e) {
            // A danger cut the wait short: the next tick looks again
        }
    }
}

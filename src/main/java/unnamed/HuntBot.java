package unnamed;

// The ranged hunter: every tier, lowest tier first, then topmost, then leftmost
public class HuntBot extends AutoBot {
    public void reset() {
        super.reset();
        ranged = true;
    }

    protected void tick() {
        FarmBot.play(this, lastArea);
    }
}

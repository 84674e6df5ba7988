package unnamed;

public class Buff {
    public SkillInfo skill = new SkillInfo();
    public int duration;
    public int startSec; // when it started, in seconds
}

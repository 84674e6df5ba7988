/*
 * A skill's id, type and buff group, shared by skills and buffs.
 */
package unnamed;

public class SkillInfo {
    public int id, type, buffGroup;
}

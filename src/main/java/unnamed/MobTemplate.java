/*
 * Holds a mob's level, filled in from mob lines.
 */
package unnamed;

public class MobTemplate {
    public int level;
}

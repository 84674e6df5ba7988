/*
 * Holds a character's job id, set from server lines.
 */
package unnamed;

public class Job {
    public int id;
}

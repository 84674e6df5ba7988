/*
 * An NPC, found by template, with its position and state.
 */
package unnamed;

public class Npc {
    public int template, x, y, state;
}

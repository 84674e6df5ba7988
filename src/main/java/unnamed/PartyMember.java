package unnamed;

public class PartyMember {
    public int id;
    public Player player; // the member on this map, or null
}

package unnamed;

import java.util.Vector;

// The project's list type: a plain Vector.
public class ObjectList extends Vector {
}

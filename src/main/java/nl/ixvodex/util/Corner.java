package nl.ixvodex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of the corners of a rectangle, numbered in this order:
 * TOP_LEFT
 * BOTTOM_LEFT
 * TOP_RIGHT
 * BOTTOM_RIGHT
 *
 */
public enum Corner {

    /** Top-left corner. */
    TOP_LEFT(0),
    /** Bottom-left corner. */
    BOTTOM_LEFT(1),
    /** Top-right corner. */
    TOP_RIGHT(2),
    /** Bottom-right corner. */
    BOTTOM_RIGHT(3);

    private static final Map<String, Corner> MAP;
    private static final Corner[] TYPES;

    static {
        // The TYPES array is indexed by intId. This requires the intIds to run from 0 to n-1 with
        // no gaps or duplicates, or slots will be null or overwritten.
        final Corner[] tmpConstants = Corner.class.getEnumConstants();
        MAP = new HashMap<String, Corner>(tmpConstants.length);
        TYPES = new Corner[tmpConstants.length];
        for (Corner type : tmpConstants) {
            MAP.put(type.name, type);
            TYPES[type.intId] = type;
        }
    }

    private final int intId;
    private final String name;

    Corner(int intId) {
        this.intId = intId;
        // Lookup names are lower case with spaces, so TOP_LEFT becomes "top left". The get method
        // needs that exact form.
        this.name = super.name().toLowerCase().replace('_', ' ');
    }

    public static Corner get(String name) {
        if (name == null) {
            throw new NullPointerException("argument name");
        }
        // Returns null for a name that is not known, including one in enum constant form such as
        // "TOP_LEFT".
        return MAP.get(name);
    }

    /**
     * Returns the corner for an id.
     *
     * @param id the corner code
     * @return the corner, or null if the id is out of range
     */
    public static Corner getByIntId(int id) {
        if (id < 0) {
            return null;
        }
        if (id >= TYPES.length) {
            return null;
        }
        return TYPES[id];
    }

    /**
     * Returns a textual representation of this instance.
     *
     * @return a textual representation.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Gives the name.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gives the corner code.
     *
     * @return the corner code.
     */
    public int getIntId() {
        return this.intId;
    }

}

/*
 * A deprecated enum of two grid corners, each with a short id and a longer display name. A static
 * map built from all constants looks them up by id.
 */
package nl.ixvodex.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * @deprecated
 */
@Deprecated
public enum GridCornerType
{
    NW("NW", "NorthWest"),
    SW("SW", "SouthWest");

    private final String id;
    private final String name;
    private static final Map<String, GridCornerType> MAP;

    /**
     * Runs after both constants exist and keys each one by its short id.
     */
    static
    {
        final GridCornerType[] constants = GridCornerType.class.getEnumConstants();
        MAP = new HashMap<String, GridCornerType>(constants.length);
        for (GridCornerType constant : constants) MAP.put(constant.id, constant);
    }

    GridCornerType(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public static GridCornerType get(String id)
    {
        // A null id throws; an unknown id returns null.
        if (id == null) throw new IllegalArgumentException("id  == null");
        return MAP.get(id);
    }

    /**
     * Each id is followed by a space, in HashMap iteration order, for example "NW SW ".
     */
    public static String toStrings()
    {
        StringBuffer res = new StringBuffer();
        final Iterator iterator = MAP.values().iterator();
        while (iterator.hasNext())
        {
            GridCornerType gridCornerType = (GridCornerType)iterator.next();
            res.append(gridCornerType.id);
            res.append(" ");
        }
        return res.toString();
    }

    /**
     * Returns the long name, for example "NorthWest", not the id that get expects.
     */
    public String toString()
    {
        return name;
    }
}

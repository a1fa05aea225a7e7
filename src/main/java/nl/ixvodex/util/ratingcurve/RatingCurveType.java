/*
 * Enumerates rating curve kinds, each carrying a text name, an int id and the unmarshaller that
 * reads curves of that kind; static lookups map a name or an id back to its constant.
 */
package nl.ixvodex.util.ratingcurve;

import java.util.HashMap;
import java.util.Map;

public enum RatingCurveType {
    TABLE("table", 0, TableRatingCurve.getUnmarshaller());

    private static final RatingCurveType[] TYPES;

    private static final Map<String, RatingCurveType> MAP;
    private final String name;
    private final int intId;
    private final RatingCurveUnmarshaller unmarshaller;

    RatingCurveType(String name, int intId, RatingCurveUnmarshaller unmarshaller) {
        this.name = name;
        this.intId = intId;
        this.unmarshaller = unmarshaller;
    }

    public RatingCurveUnmarshaller getUnmarshaller() {
        return unmarshaller;
    }

    public String toString() {
        return name;
    }

    public int getIntId() {
        return intId;
    }

    /**
     * Returns null for an id outside the table, so a caller reading an id from a stream can detect
     * an unknown kind before asking for its unmarshaller.
     */
    public static RatingCurveType getByIntId(int intId) {
        if (intId < 0) return null;
        if (intId >= TYPES.length) return null;
        return TYPES[intId];
    }

    /**
     * Unlike the interpolation method lookup, a null name is not rejected here; HashMap simply
     * returns null for it.
     */
    public static RatingCurveType get(String name) {
        return MAP.get(name);
    }

    static {
        RatingCurveType[] constants = RatingCurveType.class.getEnumConstants();
        MAP = new HashMap<String, RatingCurveType>(constants.length);
        TYPES = new RatingCurveType[constants.length];
        for (RatingCurveType constant : constants) {
            MAP.put(constant.name, constant);
            TYPES[constant.intId] = constant;
        }
    }
}

/*
 * Enumerates the two ways a rating curve interpolates between table points, each with a stable int
 * id and a text name, and looks a constant up by either one.
 */
package nl.ixvodex.util.ratingcurve;

import java.util.HashMap;
import java.util.Map;

public enum RatingCurveInterpolationMethod {
    LINEAR(0, "linear"),
    LOGARITHMIC(1, "logarithmic");

    private static final RatingCurveInterpolationMethod[] TYPES;
    private static final Map<String, RatingCurveInterpolationMethod> MAP;

    private final int intId;
    private final String name;

    /**
     * Throws on a null name, but an unknown name returns null rather than throwing.
     */
    public static RatingCurveInterpolationMethod get(String name) {
        if (name == null) throw new IllegalArgumentException("name == null");

        return MAP.get(name);
    }

    /**
     * Ids outside 0 to TYPES.length - 1 return null, so an unreadable stored id yields null
     * instead of an exception.
     */
    public static RatingCurveInterpolationMethod getByIntId(int intId) {
        if (intId < 0) return null;
        if (intId >= TYPES.length) return null;
        return TYPES[intId];
    }

    RatingCurveInterpolationMethod(int intId, String name) {
        this.intId = intId;
        this.name = name;
    }

    public int getIntId() {
        return intId;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    static {
        // Builds both lookups once the constants exist; TYPES is indexed by intId, so ids must be
        // distinct and run from 0 without gaps, here 0 and 1.
        RatingCurveInterpolationMethod[] constants = RatingCurveInterpolationMethod.class.getEnumConstants();
        MAP = new HashMap<String, RatingCurveInterpolationMethod>(constants.length);
        TYPES = new RatingCurveInterpolationMethod[constants.length];
        for (RatingCurveInterpolationMethod constant : constants) {
            MAP.put(constant.name, constant);
            TYPES[constant.intId] = constant;
        }
    }
}

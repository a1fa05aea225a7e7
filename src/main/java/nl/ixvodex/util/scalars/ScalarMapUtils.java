/*
 * Finds the overall minimum and maximum across a range of scalar maps, either of one domain axis
 * or of the values, skipping null entries.
 */
package nl.ixvodex.util.scalars;

import static java.lang.Float.NEGATIVE_INFINITY;
import static java.lang.Float.POSITIVE_INFINITY;
import static nl.ixvodex.util.ObjectArrayUtils.checkArg;

import nl.ixvodex.util.FloatRange;
import nl.ixvodex.util.Floats;

public final class ScalarMapUtils {

    private ScalarMapUtils() {
    }

    /**
     * Takes the lowest axis minimum and the highest axis maximum, so axes spanning 0 to 10 and 5
     * to 20 give 0 to 20; the index must exist in every non-null map.
     */
    public static FloatRange getDomainAxisRange(int domainAxisIndex, ScalarMap[] scalarMaps, int pos, int length) {
        checkArg("scalarMaps", scalarMaps, pos, length);
        if (length == 0)
            return FloatRange.EMPTY;

        float resMin = POSITIVE_INFINITY;
        float resMax = NEGATIVE_INFINITY;

        int n = pos + length;
        for (int i = pos; i < n; i++) {
            ScalarMap scalarMap = scalarMaps[i];
            if (scalarMap != null) {
                Floats domainAxis = scalarMap.getDomainAxis(domainAxisIndex);

                float minValue = domainAxis.getMinValue();
                float maxValue = domainAxis.getMaxValue();
                if (minValue < resMin)
                    resMin = minValue;
                if (maxValue > resMax)
                    resMax = maxValue;
            }
        }

        // If resMin is still positive infinity, no map lowered it, for example when every entry is
        // null, so the result is the empty range rather than an inverted one.
        if (resMin == POSITIVE_INFINITY)
            return FloatRange.EMPTY;

        return new FloatRange(resMin, resMax);
    }

    /**
     * Runs the same scan over each map's values rather than over an axis.
     */
    public static FloatRange getValueRange(ScalarMap[] scalarMaps, int pos, int length) {
        checkArg("scalarMaps", scalarMaps, pos, length);
        if (length == 0)
            return FloatRange.EMPTY;

        float resMin = POSITIVE_INFINITY;
        float resMax = NEGATIVE_INFINITY;

        int n = pos + length;
        for (int i = pos; i < n; i++) {
            ScalarMap scalarMap = scalarMaps[i];
            if (scalarMap != null) {
                Floats values = scalarMap.getValues();
                float minValue = values.getMinValue();
                float maxValue = values.getMaxValue();
                if (minValue < resMin)
                    resMin = minValue;
                if (maxValue > resMax)
                    resMax = maxValue;
            }
        }

        // As above, an untouched minimum yields the empty range.
        if (resMin == POSITIVE_INFINITY)
            return FloatRange.EMPTY;

        return new FloatRange(resMin, resMax);
    }
}

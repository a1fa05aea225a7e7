package nl.ixvodex.util.swing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.ClassUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.TextUtils;

/**
 * Line pattern description
 */
public final class LinePattern {

    /**
     * Element codes used inside the pattern arrays.
     */
    private static final int DASH = 0;
    private static final int DOT = 1;

    public static final LinePattern NONE = new LinePattern("none", new int[] {});
    public static final LinePattern DASHED = new LinePattern("dashed", new int[] {DASH});
    public static final LinePattern DOTTED = new LinePattern("dotted", new int[] {DOT});
    public static final LinePattern DOT_DASHED = new LinePattern("dot dashed", new int[] {DASH, DOT});
    public static final LinePattern DASH_DOT_DOT = new LinePattern("dash dot dot", new int[] {DASH, DOT, DOT});

    private static final Map<String, LinePattern> MAP;

    static {
        // Collects the predefined constants above and indexes them by name. The constants must be
        // declared before this block so they are already set when it runs.
        final LinePattern[] constants = ClassUtils.getPredefinedInstances(LinePattern.class);
        MAP = new HashMap<String, LinePattern>(constants.length);
        for (LinePattern constant : constants)
            MAP.put(constant.name, constant);
    }

    /**
     * Looks up predefined patterns only; an unknown name returns null.
     */
    public static LinePattern get(final String name) {
        if (name == null)
            throw new NullPointerException("argument name'");

        return MAP.get(name);
    }

    private final String name;
    private final int[] pattern;
    private final int hashCode;

    public LinePattern(final String name, final int[] pattern) {
        this.name = name;

        // The array is copied, so changes the caller makes to it later do not affect this
        // instance.
        this.pattern = IntArrayUtils.copyOf(pattern);

        // The hash is computed once; name must be non-null or this line throws.
        int h = name.hashCode();
        h = 31 * h + Arrays.hashCode(pattern);
        hashCode = h;
    }

    public String getName() {
        return name;
    }

    /**
     * @return string representation of this object
     * @see #getName()
     */
    public String toString() {
        return name;
    }

    /**
     * Implement logical equality for this class. Two instances are considered equal if all their fields are equal.
     *
     * @param o
     *            the object to compare this instance with
     * @return <code>true</code> if this object is equal to the parameter <code>o</code>
     * @see #hashCode()
     */
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;

        // Comparing cached hashes first rejects most unequal objects cheaply.
        if (hashCode() != o.hashCode())
            return false;

        if (LinePattern.class != o.getClass())
            return false;

        return equals((LinePattern) o);
    }

    public boolean equals(final LinePattern o) {
        if (this == o)
            return true;
        if (o == null)
            return false;

        if (hashCode != o.hashCode)
            return false;

        if (!TextUtils.equals(name, o.name))
            return false;
        if (!Arrays.equals(pattern, o.pattern))
            return false;

        return true;
    }

    /**
     * Returns a hash code value for the object to support the usage of <code>Map</code> data structures
     *
     * @return hash code value for this object
     * @see #equals(Object)
     */
    public int hashCode() {
        return hashCode;
    }

    /**
     * Produces one mark and one gap for each element, e.g. DOT_DASHED with (6, 2, 3) gives [6, 3,
     * 2, 3]. NONE gives an empty array.
     */
    public float[] getDashPattern(final float dashLength, final float dotLength, final float gapLength) {
        float[] res = new float[pattern.length * 2];
        int j = 0;

        for (int i = 0; i < pattern.length; i++) {
            res[j++] = pattern[i] == DASH ? dashLength : dotLength;
            res[j++] = gapLength;
        }

        return res;
    }
}

/*
 * Validates and holds a table of stage and discharge pairs for one location, with optional per-row
 * flags, a comment and qualifier ids. The constructor rejects bad input with
 * IllegalArgumentException before storing anything, so every instance satisfies all of its checks.
 * The getters then read rows by index from 0 to getSize() minus one.
 */
package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.FloatArrayUtils;

public class PiTableRatingCurveModifier {
    private String comment;
    private String locationId;
    private String[] qualifierIds;
    private float[] stages;
    private float[] discharges;
    private byte[] flags;

    public PiTableRatingCurveModifier(final String comment, float[] stages, float[] discharges,
                                      byte[] flags, final String locationId, final String[] qualifierIds) {


        // The null checks come first so that the later length and content checks never dereference
        // null. Comment and qualifierIds are not checked and may be null.
        if (locationId == null) {
            throw (new IllegalArgumentException("locationId == null"));
        }


        if (stages == null) {
            throw (new IllegalArgumentException("stages == null"));
        }

        if (discharges == null) {
            throw (new IllegalArgumentException("discharges == null"));
        }

        if (stages.length != discharges.length) {
            throw (new IllegalArgumentException("stages.length != discharges.length"));
        }

        // Flags are optional, so each flag check runs only when flags is non-null. When present,
        // flags must match stages row for row and lie in 0 to 9; for example {0, 3} passes while
        // {0, 10} fails the max check.
        if (flags != null && stages.length != flags.length) {
            throw (new IllegalArgumentException("stages.length != flags.length"));
        }

        if (flags != null && ByteArrayUtils.min(flags) < 0) {
            throw (new IllegalArgumentException("min(flags) < 0"));
        }

        if (flags != null && ByteArrayUtils.max(flags) > 9) {
            throw (new IllegalArgumentException("max(flags) > 9"));
        }

        // At least two rows are required. Stages {1.0f, 2.0f} with discharges {5.0f, 7.0f} pass
        // this check and the ordering checks below.
        if (stages.length < 2) {
            throw (new IllegalArgumentException("stages.length < 2"));
        }

        if (!FloatArrayUtils.isAscending(stages)) {
            throw (new IllegalArgumentException("!FloatArrayUtils.isAscending(stages)"));
        }

        if (!FloatArrayUtils.isAscending(discharges)) {
            throw (new IllegalArgumentException("!FloatArrayUtils.isAscending(discharges)"));
        }

        if (FloatArrayUtils.containsNaN(stages)) {
            throw (new IllegalArgumentException("FloatArrayUtils.containsNaN(stages)"));
        }

        if (FloatArrayUtils.containsNaN(discharges)) {
            throw (new IllegalArgumentException("FloatArrayUtils.containsNaN(discharges)"));
        }

        if (FloatArrayUtils.containsInfinite(stages)) {
            throw (new IllegalArgumentException("FloatArrayUtils.containsInfinite(stages)"));
        }

        if (FloatArrayUtils.containsInfinite(discharges)) {
            throw (new IllegalArgumentException("FloatArrayUtils.containsInfinite(discharges)"));
        }

        // The arrays are stored as given, not copied.
        this.comment = comment;
        this.stages = stages;
        this.discharges = discharges;
        this.flags = flags;
        this.locationId = locationId;
        this.qualifierIds = qualifierIds;
    }

    public String getComment() {
        return comment;
    }

    public int getSize() {
        return stages.length;
    }

    public float getStage(int i) {
        return stages[i];
    }

    public float getDischarge(int i) {
        return discharges[i];
    }

    /**
     * Throws NullPointerException when the table was built without flags, so callers check
     * hasFlags first.
     */
    public byte getFlag(int i) {
        return flags[i];
    }

    public boolean hasFlags() {
        return flags != null;
    }

    public String getLocationId() {
        return locationId;
    }

    public String[] getQualifierIds() {
        return qualifierIds;
    }
}

/*
 * Holds a point's coordinates with a date and an index, as stored in the kd-tree search.
 */
package nl.ixvodex.util.kdtree;

import java.util.Arrays;

public class Exemplar {
    public final float[] domain;
    public final long date;
    public final int index;

    public Exemplar(float[] domain, long date, int index) {
        this.domain = domain;
        this.date = date;
        this.index = index;
    }

    /**
     * Compares only the coordinate arrays, element by element; date and index are ignored, and a
     * null other throws.
     */
    public final boolean collocated(Exemplar other) {
        return Arrays.equals(domain, other.domain);
    }

}

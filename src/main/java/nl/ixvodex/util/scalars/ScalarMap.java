/*
 * Holds a grid of float values over one or more frozen domain axes, with as many values as the
 * product of the axis sizes. Maps are stored in sequences: marshall, unmarshal, getMarshalledSize
 * and getMemorySize each take the preceding map, so axes equal to or shared with that map are
 * written or counted once. Writing and reading must walk the same sequence in the same order,
 * passing the same predecessor each time.
 */
package nl.ixvodex.util.scalars;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.ByteArrayResource;
import nl.ixvodex.util.CloneableObject;
import nl.ixvodex.util.Floats;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.FilePointer;

public final class ScalarMap implements CloneableObject {
    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(ScalarMap.class);

    private final Floats values;

    /**
     * Axes are frozen, unmasked and free of NaN; the axis objects may be shared with other maps,
     * since unmarshal and clone reuse them.
     */
    private final Floats[] domainAxes;

    /**
     * Allocates a value block sized from the axes, so axes of 3 and 4 points give 12 values; each
     * axis needs at least two points, and the size is frozen so the count stays tied to the axes.
     */
    public ScalarMap(Floats[] domainAxes, float valueResolution) {
        if (domainAxes == null) throw new IllegalArgumentException("domains == null");
        if (domainAxes.length == 0) throw new IllegalArgumentException("domainAxes.length == 0");

        for (Floats domainAxis : domainAxes) {
            if (domainAxis == null) throw new IllegalArgumentException("domainAxis == null");
            if (!domainAxis.isFrozen()) throw new IllegalArgumentException("!domainAxis.isFrozen()");
            if (domainAxis.getMask() != null)
                throw new IllegalArgumentException("domainAxis.getMask() != null");
            if (domainAxis.size() < 2) throw new IllegalArgumentException("domainAxis.size() < 2");
            if (domainAxis.containsNaN()) throw new IllegalArgumentException("domainAxis.containsNaN()");
        }

        this.domainAxes = domainAxes;

        values = new Floats(getSize(domainAxes), valueResolution);
        values.freezeSize();
    }

    /**
     * Wraps existing values instead of allocating them; they must have a fixed size, no mask and
     * exactly the product of the axis sizes.
     */
    public ScalarMap(Floats values, Floats[] domainAxes) {

        if (domainAxes == null) throw new IllegalArgumentException("domains == null");

        for (Floats domainAxis : domainAxes) {
            if (domainAxis == null) throw new IllegalArgumentException("domainAxis == null");
            if (!domainAxis.isFrozen()) throw new IllegalArgumentException("!domainAxis.isFrozen()");
            if (domainAxis.getMask() != null)
                throw new IllegalArgumentException("domainAxis.getMask() != null");
            if (domainAxis.containsNaN()) throw new IllegalArgumentException("domainAxis.containsNaN()");
        }

        if (values == null) throw new IllegalArgumentException("values == null");
        if (values.isResizable()) throw new IllegalArgumentException("values.isResizable()");
        if (values.getMask() != null) throw new IllegalArgumentException("values.getMask() != null");
        if (values.size() != getSize(domainAxes)) throw new IllegalArgumentException("values.size() != totalSize");

        this.values = values;
        this.domainAxes = domainAxes;
    }

    public Floats getValues() {
        return values;
    }

    public Floats getDomainAxis(int index) {
        return domainAxes[index];
    }

    public int getDomainAxisCount() {
        return domainAxes.length;
    }

    /**
     * Reads the "S" tag and version "1", then the values, then an axis count: -1 reuses the axes
     * of previousValue, which must be the map read just before, while a positive count is followed
     * by that many axes.
     */
    public static ScalarMap unmarshal(DataInput in, FilePointer filePointer, ByteArrayResource resource, ScalarMap previousValue) throws IOException {
        String check = in.readUTF();
        String version = in.readUTF();
        if (!TextUtils.equals(check, "S"))
            throw new IOException("S tag missing");
        if (!TextUtils.equals(version, "1"))
            throw new IOException("Unknown version " + version);

        Floats values = Floats.unmarshal(in, filePointer, resource);
        // The constructor rejects resizable values, so the size is frozen before it is called.
        values.freezeSize();
        Floats[] domainAxes;
        int domainCount = in.readInt();

        // -1 means the domain axes are the same as those of the previous value
        if (domainCount == -1) {
            if (previousValue == null)
                throw new IOException("Domain axes values are missing");
            domainAxes = new Floats[previousValue.domainAxes.length];
            // Copies only the references, so consecutive maps share axis objects; getMemorySize
            // relies on that identity to count them once.
            ObjectArrayUtils.arraycopy(previousValue.domainAxes, 0, domainAxes, 0, domainAxes.length);
        } else if (domainCount < 1) {
            throw new IOException("domainCount < 1;" + domainCount);
        } else {
            domainAxes = new Floats[domainCount];
            for (int i = 0; i < domainAxes.length; i++) {
                Floats domainAxis = Floats.unmarshal(in, filePointer, resource);
                domainAxis.freeze();
                domainAxes[i] = domainAxis;
            }
        }

        return new ScalarMap(values, domainAxes);
    }

    public void marshall(DataOutput out, ScalarMap previousValue) throws IOException {
        assert values.size() == getSize(domainAxes);
        assert values.getMask() == null;

        out.writeUTF("S");
        out.writeUTF("1");

        values.marshall(out);

        // Axes are written only when they differ, element by element, from those of previousValue;
        // otherwise -1 is written, which unmarshal resolves against its own predecessor.
        boolean marshallDomain = previousValue == null || !Arrays.equals(previousValue.domainAxes, domainAxes);
        out.writeInt(marshallDomain ? domainAxes.length : -1);
        if (!marshallDomain)
            return;

        for (Floats domainAxis : domainAxes)
            domainAxis.marshall(out);
    }

    public int size() {
        return values.size();
    }

    /**
     * Array clone is shallow, so the copy gets a new axis array holding the same axis objects.
     */
    public ScalarMap clone() {
        return new ScalarMap(values.clone(), domainAxes.clone());
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (o.getClass() != ScalarMap.class)
            return false;
        return equals((ScalarMap)o);
    }

    public boolean equals(ScalarMap o) {
        if (this == o)
            return true;

        if (o == null)
            return false;

        if (values.size() != o.values.size())
            return false;

        return values.equals(o.values) && Arrays.equals(domainAxes, o.domainAxes);
    }

    /**
     * Hashes on the value count alone, which equal maps always share, so it agrees with equals
     * while ignoring the contents.
     */
    public int hashCode() {
        return values.size();
    }

    /**
     * Counts an axis unless previousValue holds the very same object at that index; this is
     * identity, not equals, so an equal but separately read axis still counts. If axis 0 is shared
     * and axis 1 is not, only axis 1 is added.
     */
    public long getMemorySize(ScalarMap previousValue) {
        long res = SHALLOW_MEMORY_SIZE;
        res += values.getMemorySize();
        Floats[] previousDomainAxes = previousValue != null ? previousValue.domainAxes : null;
        for (int i = 0; i < domainAxes.length; i++) {
            Floats domainAxis = domainAxes[i];
            if (previousDomainAxes == null || i >= previousDomainAxes.length || previousDomainAxes[i] != domainAxis)
                res += domainAxis.getMemorySize();
        }
        return res;
    }

    /**
     * Sums a range, passing each non-null map the last non-null map before it; null entries are
     * skipped without breaking that chain, and a null array gives 0.
     */
    public static long getMemorySize(ScalarMap[] scalarMaps, int pos, int length) {
        if (scalarMaps == null)
            return 0;

        long res = 0;
        ScalarMap previous = null;
        int n = pos + length;
        for (int i = pos; i < n; i++) {
            ScalarMap value = scalarMaps[i];
            if (value != null) {
                res += value.getMemorySize(previous);
                previous = value;
            }
        }

        return res;
    }

    public long getMarshalledSize(ScalarMap previousValue) {
        // The "S" and "1" UTF headers take 3 bytes each, and the axis count int takes 4.
        long res = 3 + 3 + values.getMarshalledSize() + 4;
        // Leaves out the axes under the same equality test marshall uses, so the figure matches
        // what marshall writes.
        if (previousValue != null && Arrays.equals(previousValue.domainAxes, domainAxes))
            return res;
        for (Floats domainAxis : domainAxes) {
            res += domainAxis.getMarshalledSize();
        }

        return res;
    }

    /**
     * Multiplies the axis sizes, so 3, 4 and 5 give 60; at least one axis is required.
     */
    private static int getSize(Floats[] domains) {
        int res = domains[0].size();
        for (int i = 1; i < domains.length; i++)
            res *= domains[i].size();
        return res;
    }

    /**
     * Compares each axis with a raw float array through valuesEquals; a different axis count
     * returns false at once.
     */
    public boolean domainAxesValuesEquals(float[][] domainAxesValues) {
        if (domainAxesValues.length != domainAxes.length)
            return false;

        for (int i = 0; i < domainAxesValues.length; i++)
            if (!domainAxes[i].valuesEquals(domainAxesValues[i]))
                return false;

        return true;
    }

    /**
     * Uses the same element-wise test marshall applies when deciding to omit the axes.
     */
    public boolean domainAxesValuesEquals(ScalarMap scalarMap) {
        return Arrays.equals(scalarMap.domainAxes, domainAxes);
    }
}

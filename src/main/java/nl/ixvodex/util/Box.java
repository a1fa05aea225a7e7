/*
 * Immutable holder for a pair of objects of two independent types, either of which may be null.
 * Equality and hash code combine both objects, so a Box can serve as a composite key.
 */
package nl.ixvodex.util;

/**
 * A simple Box acting as a container for other objects.
 *
 * @param <T0> type of the first object
 * @param <T1> type of the second object
 */
public final class Box<T0, T1> {

    /**
     * Computed once, when the class is initialised.
     */
    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(Box.class);
    public static final Box[] EMPTY_ARRAY = new Box[0];

    private final T0 object0;
    private final T1 object1;

    public Box(final T0 object0, final T1 object1) {
        this.object0 = object0;
        this.object1 = object1;
    }

    public T0 getObject0() {
        return this.object0;
    }

    public T1 getObject1() {
        return this.object1;
    }

    /**
     * Overload picked at compile time when the argument's static type is Box; it skips the class
     * check that equals(Object) performs.
     */
    public boolean equals(Box<T0, T1> that) {
        if (this == that) return true;
        if (that == null) return false;
        if (!ObjectUtils.equals(this.object0, that.object0))
            return false;
        return ObjectUtils.equals(this.object1, that.object1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact class Box, so equality stays symmetric.
        if (Box.class != o.getClass()) return false;
        Box that = (Box) o;
        if (!ObjectUtils.equals(this.object0, that.object0))
            return false;
        return ObjectUtils.equals(this.object1, that.object1);
    }

    @Override
    public int hashCode() {
        // Both present gives 31 * hash0 + hash1; with just one present its own hash is used, and
        // with both null the result is 0.
        if (this.object0 != null && this.object1 != null) {
            return 31 * this.object0.hashCode() + this.object1.hashCode();
        }
        if (this.object0 != null) {
            return this.object0.hashCode();
        }
        return this.object1 == null ? 0 : this.object1.hashCode();
    }

    @Override
    public String toString() {
        // String concatenation prints a null object as "null".
        return this.object0 + ":" + this.object1;
    }
}

/*
 * Each check tests its argument and either throws an IllegalArgumentException built by fail or
 * returns the next prepared instance, so a chain of checks creates no new Arguments objects. The
 * instances have only final fields and are shared by every caller through require. Some messages
 * format numbers with TextUtils.toString and others with DateUtils.toString.
 */
package nl.ixvodex.util;

import java.util.function.Predicate;

import nl.ixvodex.util.timeseries.TimeSeriesArray;

/** used by fail fast functions
 *
 * It enables functions to document and verify their parameters in a chained way:
 *
 * Arguments.require
 * .notNull(arg1)
 * .inRange(0, 7, arg2)
 * .notNullAndNotEmpty(someList)
 * .inRange(Integer.MIN_VALUE, Integer.MAX_VALUE, arg5);
 *
 * Every check returns the next instance of a prepared linked list, so a failing check
 * reports its position in the chain ("for 2nd check") instead of an argument name.
 * The stack trace of the thrown exception starts at the caller of the check.
 * @see Arguments#require
 */
public final class Arguments {
    /** position of this instance in the chain, reported as ordinal (index + 1) when a check fails
     * @see Arguments#require
     */
    private final int index;
    /** the next instance of the linked list of prepared instances.
     * This list is created at load time, even before the first verification is done.
     * @see Arguments#require
     */
    private final Arguments next;
    /** First instance of a linked list of 201 prepared instances, created at class load time.
     * Each check returns the next instance of the list.
     */
    public static final Arguments require;
    static {
        // Building from 200 down to 0 gives require index 0 and each next instance index + 1; the
        // instance with index 200 has a null next, so the 201st check of a chain returns null.
        Arguments next = null;
        for (int i = 200; i >= 0; i--) {
            next = new Arguments(i, next);
        }
        require = next;
    }
    /**
     * private constructor needed to initialize item
     * @param index is the index of the current argument
     * @param next the next instance that can be used internally for verification
     */
    private Arguments(
            final int index
            , final Arguments next
    ) {
        this.index = index;
        this.next = next;
    }

    /** creates the exception for a failed check
     * @param msg the message that tells why the argument is incorrect
     * @return an exception to be thrown. The first 3 stack frames (getStackTrace, this method and the check) are removed
     */
    private IllegalArgumentException fail(String msg) {
        // Example: a failed notNull on require itself (index 0) gives "Null not allowed for 1st
        // check".
        IllegalArgumentException exception = new IllegalArgumentException(
                msg + " for " + TextUtils.toOrdinalString(this.index + 1) + " check"
        );
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        exception.setStackTrace(ObjectArrayUtils.copyOfRange(stackTrace, 3, stackTrace.length - 3));
        return exception;
    }

    public Arguments notNull(
            final Object arg
    ) {
        if (arg == null) throw this.fail("Null not allowed");
        return this.next;
    }


    public Arguments notNullAndNotEmpty(
            TimeSeriesArray array
    ) {
        // Every notNullAndNotEmpty overload tests for null before emptiness, so a null argument
        // never reaches isEmpty or length.
        if (array == null) {
            throw this.fail("Null TimeSeriesArray not allowed");
        }
        if (array.isEmpty()) {
            throw this.fail("Empty TimeSeriesArray not allowed");
        }
        return this.next;
    }

    public Arguments notNullAndNotEmpty(
            byte[] array
    ) {
        if (array == null) {
            throw this.fail("Null byte array not allowed");
        }
        if (array.length == 0) {
            throw this.fail("Empty byte array not allowed");
        }
        return this.next;
    }

    public Arguments notNullAndNotEmpty(
            int[] array
    ) {
        if (array == null) {
            throw this.fail("Null int array not allowed");
        }
        if (array.length == 0) {
            throw this.fail("Empty int array not allowed");
        }
        return this.next;
    }

    public Arguments notNullAndNotEmpty(
            long[] array
    ) {
        if (array == null) {
            throw this.fail("Null long array not allowed");
        }
        if (array.length == 0) {
            throw this.fail("Empty long array not allowed");
        }
        return this.next;
    }

    public Arguments notNullAndNotEmpty(
            Object[] array
    ) {
        if (array == null) {
            throw this.fail("Null Object array not allowed");
        }
        if (array.length == 0) {
            throw this.fail("Empty Object array not allowed");
        }
        return this.next;
    }

    public Arguments notNullAndNotEmpty(
            UnmodifiableList list
    ) {
        if (list == null) {
            throw this.fail("Null list not allowed");
        }
        if (list.isEmpty()) {
            throw this.fail("Empty list not allowed");
        }
        return this.next;
    }

    public Arguments notNullAndNotEmpty(
            final String text
    ) {
        if (text == null) throw this.fail("Null text not allowed");
        // Because of trim, text made only of whitespace fails as empty, just like text of length
        // zero.
        if (text.trim().isEmpty()) throw this.fail("Empty text not allowed");
        return this.next;
    }

    public Arguments notEmpty(
            final String text
    ) {
        // Unlike notNullAndNotEmpty, null passes here; only non-null text that is blank after trim
        // fails.
        if (text != null) {
            if (text.trim().isEmpty()) {
                throw this.fail("Empty text not allowed");
            }
        }
        return this.next;
    }

    public Arguments notEquals(
            Object unexpected
            , Object actual
    ) {
        // Equality is decided by ObjectUtils.equals; the message shows unexpected through string
        // concatenation, so a null shows as null.
        if (ObjectUtils.equals(actual, unexpected)) throw this.fail(unexpected + " not allowed");
        return this.next;
    }

    public Arguments notEquals(
            String unexpected
            , String actual
    ) {
        if (TextUtils.equals(actual, unexpected)) throw this.fail(unexpected + " not allowed");
        return this.next;
    }

    public Arguments notEquals(
            float unexpected
            , float actual
    ) {
        // Floats are compared with MathUtils.equals instead of ==.
        if (MathUtils.equals(actual, unexpected)) throw this.fail(unexpected + " not allowed");
        return this.next;
    }

    public Arguments notEquals(
            int unexpected
            , int actual
    ) {
        // Int values are formatted with TextUtils.toString, while the long overload below uses
        // DateUtils.toString.
        if (actual == unexpected) throw this.fail(TextUtils.toString(unexpected) + " not allowed");
        return this.next;
    }

    public Arguments notEquals(
            long unexpected
            , long actual
    ) {
        // The message formats the long with DateUtils.toString, as max, min and equals also do for
        // longs.
        if (actual == unexpected) throw this.fail(DateUtils.toString(unexpected) + " not allowed");
        return this.next;
    }

    /** verify that the argument is not equal to {@link Byte#MIN_VALUE}
     * verify that the argument is not equal to {@link Byte#MAX_VALUE}
     * @param arg the object to verify
     * @return the next instance which is used to check the next argument
     */
    public Arguments notEqualsMinMax(
            final byte arg
    ) {
        if (arg == Byte.MIN_VALUE) throw this.fail("Byte.MIN_VALUE not allowed");
        if (arg == Byte.MAX_VALUE) throw this.fail("Byte.MAX_VALUE not allowed");
        return this.next;
    }

    public Arguments notEqualsMinMax(
            final short arg
    ) {
        if (arg == Short.MIN_VALUE) throw this.fail("Short.MIN_VALUE not allowed");
        if (arg == Short.MAX_VALUE) throw this.fail("Short.MAX_VALUE not allowed");
        return this.next;
    }

    public Arguments notEqualsMinMax(
            final int arg
    ) {
        if (arg == Integer.MIN_VALUE) throw this.fail("Integer.MIN_VALUE not allowed");
        if (arg == Integer.MAX_VALUE) throw this.fail("Integer.MAX_VALUE not allowed");
        return this.next;
    }

    public Arguments notEqualsMinMax(
            final long arg
    ) {
        if (arg == Long.MIN_VALUE) throw this.fail("Long.MIN_VALUE not allowed");
        if (arg == Long.MAX_VALUE) throw this.fail("Long.MAX_VALUE not allowed");
        return this.next;
    }

    public <T> Arguments notSame(
            T unexpected
            , T actual
    ) {
        // References are compared with ==, so an equal but distinct object passes.
        if (actual == unexpected) throw this.fail(unexpected + " not allowed");
        return this.next;
    }

    public <T> Arguments notNullAndNotSame(
            T unexpected
            , T actual
    ) {
        // Null is rejected before the identity test, so notNullAndNotSame(null, null) reports null
        // rather than the unexpected value.
        if (actual == null) throw this.fail("null not allowed");
        if (actual == unexpected) throw this.fail(unexpected + " not allowed");
        return this.next;
    }

    public <T> Arguments notNullAndNotSameForEach(
            T unexpected
            , T[] actual
    ) {
        // Stops at the first element that is null or identical to unexpected. An empty array
        // passes, and a null array makes the for-each throw NullPointerException without going
        // through fail.
        for (T t : actual) {
            if (t == null) throw this.fail("null not allowed");
            if (t == unexpected) throw this.fail(unexpected + " not allowed");
        }
        return this.next;
    }

    public Arguments same(
            Object expected
            , Object actual
    ) {
        // This is identity, not equality: two equal strings that are different objects fail here.
        if (actual != expected) throw this.fail(actual + " != " + expected);
        return this.next;
    }

    public Arguments equals(
            Object expected
            , Object actual
    ) {
        // This overloads Object.equals rather than overriding it, because it takes two arguments;
        // its message does not include the values.
        if (!ObjectUtils.equals(actual, expected)) throw this.fail("!arg.equals(expected)");
        return this.next;
    }

    public Arguments equals(
            int expected
            , final int actual
    ) {
        // Formatted with DateUtils.toString, like the long overload.
        if (expected != actual) throw this.fail(DateUtils.toString(expected) + " != " + DateUtils.toString(actual));
        return this.next;
    }


    public Arguments equals(
            long expected
            , final long actual
    ) {
        if (expected != actual) throw this.fail(DateUtils.toString(expected) + " != " + DateUtils.toString(actual));
        return this.next;
    }

    public Arguments equals(
            boolean expected
            , final boolean actual
    ) {
        if (expected != actual) throw this.fail(expected + " != " + actual);
        return this.next;
    }

    public Arguments max(
            int endInclusive
            , final int actual
    ) {
        // The bound is inclusive: max(10, 10) passes and max(10, 11) fails.
        if (actual > endInclusive) throw this.fail(TextUtils.toString(actual) + " > " + TextUtils.toString(endInclusive));
        return this.next;
    }

    public Arguments max(
            long endInclusive
            , final long actual
    ) {
        if (actual > endInclusive) throw this.fail(DateUtils.toString(actual) + " > " + DateUtils.toString(endInclusive));
        return this.next;
    }

    public Arguments min(
            int startInclusive
            , final int actual
    ) {
        // The bound is inclusive: min(0, 0) passes and min(0, -1) fails.
        if (actual < startInclusive) throw this.fail(TextUtils.toString(actual) + " < " + TextUtils.toString(startInclusive));
        return this.next;
    }

    public Arguments min(
            long startInclusive
            , final long actual
    ) {
        if (actual < startInclusive) throw this.fail(DateUtils.toString(actual) + " < " + DateUtils.toString(startInclusive));
        return this.next;
    }

    public Arguments inRange(
            int startInclusive
            , int endInclusive
            , final int actual
    ) {
        // Both bounds are inclusive and the lower one is checked first: inRange(0, 7, 7) passes,
        // inRange(0, 7, 8) fails on the upper bound, and if start exceeds end every value fails.
        if (actual < startInclusive) {
            throw this.fail(TextUtils.toString(actual) + " < " + TextUtils.toString(startInclusive));
        }
        if ((endInclusive < actual)) throw this.fail(TextUtils.toString(actual) + " > " + TextUtils.toString(endInclusive));
        return this.next;
    }
    public Arguments inRange(
            long startInclusive
            , long endInclusive
            , final long actual
    ) {
        if (actual < startInclusive) {
            // Long failures report the value twice, as a plain number through TextUtils and as
            // DateUtils text.
            throw this.fail(TextUtils.toString(actual) + " < " + TextUtils.toString(startInclusive) + ", " + DateUtils.toString(actual) + " < " + DateUtils.toString(startInclusive));
        }
        if (endInclusive < actual) throw this.fail(TextUtils.toString(actual) + " > " + TextUtils.toString(endInclusive) + ", " + DateUtils.toString(actual) + " > " + DateUtils.toString(endInclusive));
        return this.next;
    }

    public Arguments not(
            final boolean condition
    ) {
        // Throws when condition is true; the message is only "not" plus the position of the check.
        if (condition) throw this.fail("not");
        return this.next;
    }

    public <T> Arguments notForEach(
            final Predicate<T> predicate
            , final T[] array
    ) {
        // The first element for which predicate returns true aborts the check; an empty array
        // passes, and each element, null included, is passed to the predicate as it is.
        for (T t : array) {
            if (predicate.test(t)) throw this.fail("notForEach");
        }
        return this.next;
    }

    public Arguments isTrue(
            final boolean condition
    ) {
        if (!condition) throw this.fail("isTrue");
        return this.next;
    }

    public <T> Arguments isTrueForEach(
            final Predicate<T> predicate
            , final T[] array
    ) {
        for (T t : array) {
            // Fails on the first element the predicate rejects; the remaining elements are not
            // tested.
            if (!predicate.test(t)) throw this.fail("isTrueForEach");
        }
        return this.next;
    }

    public <T> Arguments isTrueForEach(
            final Predicate<T> predicate
            , final Iterable<T> iterable
    ) {
        // Any Iterable is accepted and walked once through its iterator.
        for (T t : iterable) {
            if (!predicate.test(t)) throw this.fail("isTrueForEach");
        }
        return this.next;
    }

    public Arguments notNegative(
            final int a
    ) {
        if (a < 0) throw this.fail(TextUtils.toString(a) + " < 0");
        return this.next;
    }

    public Arguments notNegative(
            final long a
    ) {
        if (a < 0L) throw this.fail(TextUtils.toString(a) + " < 0");
        return this.next;
    }

    public Arguments roundedToWholeSeconds(
            final long time
    ) {
        // Long.MIN_VALUE and Long.MAX_VALUE are exempt. Any other time must be a multiple of 1000:
        // 2000 passes, 1500 fails, and -1500 fails because Java's % keeps the sign and gives -500.
        if (time != Long.MIN_VALUE) {
            if (time != Long.MAX_VALUE) {
                if (time % 1000L != 0L) {
                    throw this.fail(DateUtils.toString(time) + " not rounded to whole seconds");
                }
            }
        }
        return this.next;
    }

    public Arguments notContainsNull(
            final Object[] array
    ) {
        if (ObjectArrayUtils.containsNull(array)) {
            throw this.fail("Array contains null");
        }
        return this.next;
    }

    public Arguments notInfinity(
            double arg
    ) {
        // NaN passes, since it equals neither infinity, and finite values of any size pass as
        // well.
        if (arg == Double.NEGATIVE_INFINITY) throw this.fail("Double.NEGATIVE_INFINITY not allowed");
        if (arg == Double.POSITIVE_INFINITY) throw this.fail("Double.POSITIVE_INFINITY not allowed");
        return this.next;
    }
}

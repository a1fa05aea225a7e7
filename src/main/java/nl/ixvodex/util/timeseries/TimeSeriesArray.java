package nl.ixvodex.util.timeseries;

import java.util.Arrays;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Coverage;

/**
 * Mutable time series: ascending unique times, each with a value and a Flag byte code. A scalar
 * series holds floats (NaN = missing), a coverage series holds grids (null = missing). The arrays
 * may be longer than size; only the first size elements count.
 */
public class TimeSeriesArray {

	public enum Type {SCALAR, COVERAGE}

	private static final int DEFAULT_CAPACITY = 16;

	/**
	 * Indexed by Flag byte code; the static block throws when a code is not below the number of
	 * Flag constants.
	 */
	private static final boolean[] UNRELIABLE = new boolean[Flag.values().length];

	static {
		for (final Flag flag : Flag.values()) {
			UNRELIABLE[flag.toByte()] = flag.isUnreliable();
		}
	}

	private final Type type;
	private final TimeSeriesHeader header;
	final TimeStep timeStep;
	final boolean scalar;
	/**
	 * Invariant: times[0..size) ascend strictly, and flags and the value array of the type have an
	 * element for each of them.
	 */
	int size = 0;
	long[] times;
	float[] floatValues;
	Coverage[] coverageValues;
	byte[] flags;

	/**
	 * The time step is the one of the header, or irregular when the header has none.
	 */
	public TimeSeriesArray(final Type type, final TimeSeriesHeader header) {
		// A header without a time step gives an irregular series, which accepts any time.
		this(type, header, header == null || header.getTimeStep() == null ? IrregularTimeStep.INSTANCE : header.getTimeStep(), DEFAULT_CAPACITY);
	}

	public TimeSeriesArray(final Type type, final TimeSeriesHeader header, final TimeStep timeStep, final int capacity) {
		if (type == null) throw new IllegalArgumentException("type == null");
		if (header == null) throw new IllegalArgumentException("header == null");
		if (timeStep == null) throw new IllegalArgumentException("timeStep == null");
		// Capacity 0 is allowed; the first insert grows the arrays to 1.
		if (capacity < 0) throw new IllegalArgumentException("capacity < 0");
		this.type = type;
		this.header = header;
		this.timeStep = timeStep;
		this.scalar = type == Type.SCALAR;
		times = new long[capacity];
		flags = new byte[capacity];
		if (scalar) {
			floatValues = new float[capacity];
		} else {
			coverageValues = new Coverage[capacity];
		}
	}

	public Type getType() {
		return type;
	}

	public TimeSeriesHeader getHeader() {
		return header;
	}

	public TimeStep getTimeStep() {
		return timeStep;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	void rangeCheck(final int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

	/**
	 * True for the flags of a missing or unreliable value (codes 6, 7, 8, 9, 10 and 12), and for
	 * codes that are no Flag.
	 */
	static boolean isUnreliable(final byte flag) {
		// Codes outside the table count as unreliable rather than throwing.
		return flag < 0 || flag >= UNRELIABLE.length || UNRELIABLE[flag];
	}

	public long getTime(final int index) {
		rangeCheck(index);
		return times[index];
	}

	/**
	 * @return -1 when the series does not hold time
	 */
	public int indexOfTime(final long time) {
		// The search is limited to size, since elements beyond it are unused.
		final int i = Arrays.binarySearch(times, 0, size, time);
		return i < 0 ? -1 : i;
	}

	public boolean containsTime(final long time) {
		return Arrays.binarySearch(times, 0, size, time) >= 0;
	}

	/**
	 * @return index of the first time after time; -1 when there is none
	 */
	public int firstIndexAfterTime(final long time) {
		final int i = Arrays.binarySearch(times, 0, size, time);
		// Example, times {10, 20, 30}: time 20 gives 2, time 25 gives 2, time 30 gives 3, which is
		// size, so -1.
		final int res = i < 0 ? -(i + 1) : i + 1;
		return res < size ? res : -1;
	}

	/**
	 * @return index of the last time before time; -1 when there is none
	 */
	public int lastIndexBeforeTime(final long time) {
		final int i = Arrays.binarySearch(times, 0, size, time);
		// Example, times {10, 20, 30}: time 20 gives 0, time 25 gives 1, time 5 gives -1.
		return i < 0 ? -(i + 1) - 1 : i - 1;
	}

	/**
	 * @return index of the last time before or at time; -1 when there is none
	 */
	public int lastIndexBeforeOrAtTime(final long time) {
		final int i = Arrays.binarySearch(times, 0, size, time);
		return i < 0 ? -(i + 1) - 1 : i;
	}

	/**
	 * Adds time with a missing value when the series does not hold it yet.
	 *
	 * @return the index of time
	 */
	public int insertTime(final long time) {
		final int i = Arrays.binarySearch(times, 0, size, time);
		if (i >= 0) return i;
		// Only a new time is checked; a time already held is returned even if the time step would
		// reject it.
		if (!timeStep.isValidTime(time)) throw new IllegalArgumentException(time + " is not valid according to time step " + timeStep);
		final int index = -(i + 1);
		// Capacity first, so the shift below has room for the element moved past the old end.
		ensureCapacity(size + 1);
		final int n = size - index;
		System.arraycopy(times, index, times, index + 1, n);
		System.arraycopy(flags, index, flags, index + 1, n);
		if (scalar) {
			System.arraycopy(floatValues, index, floatValues, index + 1, n);
		} else {
			System.arraycopy(coverageValues, index, coverageValues, index + 1, n);
		}
		size++;
		times[index] = time;
		// The new element gets NaN or null and flag original missing, not whatever was left there.
		clearValue(index);
		return index;
	}

	/**
	 * Adds every time of the time step within period that the series does not hold yet, with a
	 * missing value.
	 */
	public void ensurePeriod(final Period period) {
		if (period == null) throw new IllegalArgumentException("period == null");
		if (period == Period.ANY_TIME) throw new IllegalArgumentException("period == Period.ANY_TIME");
		if (!timeStep.isRegular()) throw new IllegalStateException("!timeStep.isRegular()");
		final int count = timeStep.getNrOfTimesInPeriod(period);
		if (count == 0) return;
		long startTime = period.getStartTime();
		// Starts at the first valid step time in the period when the period start is no step time.
		if (!timeStep.isValidTime(startTime)) startTime = timeStep.nextTime(startTime);
		final long[] stepTimes = new long[count];
		timeStep.fillTimesArray(stepTimes, 0, count, startTime);

		// Counted first so the arrays grow once and the merge knows where the last element goes.
		int missingCount = 0;
		for (final long time : stepTimes) {
			if (!containsTime(time)) missingCount++;
		}
		if (missingCount == 0) return;

		// Merges the old times and the step times from the end, so every element moves at most
		// once.
		ensureCapacity(size + missingCount);
		int i = size - 1;
		int j = count - 1;
		for (int k = size + missingCount - 1; k >= 0; k--) {
			if (j < 0 || (i >= 0 && times[i] >= stepTimes[j])) {
				// A step time the series already holds is skipped; the old value and flag are
				// kept.
				if (j >= 0 && times[i] == stepTimes[j]) j--;
				times[k] = times[i];
				flags[k] = flags[i];
				if (scalar) {
					floatValues[k] = floatValues[i];
				} else {
					coverageValues[k] = coverageValues[i];
				}
				i--;
			} else {
				times[k] = stepTimes[j--];
				clearValue(k);
			}
		}
		size += missingCount;
	}

	private void ensureCapacity(final int minCapacity) {
		if (minCapacity <= times.length) return;
		// Grows by half plus one. Example: 16 becomes 25, 0 becomes 1, unless more is asked.
		final int capacity = Math.max(minCapacity, times.length + (times.length >> 1) + 1);
		times = Arrays.copyOf(times, capacity);
		flags = Arrays.copyOf(flags, capacity);
		if (scalar) {
			floatValues = Arrays.copyOf(floatValues, capacity);
		} else {
			coverageValues = Arrays.copyOf(coverageValues, capacity);
		}
	}

	private void clearValue(final int index) {
		if (scalar) {
			floatValues[index] = Float.NaN;
		} else {
			coverageValues[index] = null;
		}
		flags[index] = Flag.ORIGINAL_MISSING.toByte();
	}

	private void checkScalar() {
		if (!scalar) throw new UnsupportedOperationException("Only for scalar time series, this is a " + type + " time series");
	}

	private void checkCoverage() {
		if (type != Type.COVERAGE) throw new UnsupportedOperationException("Only for coverage time series, this is a " + type + " time series");
	}

	/**
	 * @return NaN when the value is missing
	 */
	public float getValue(final int index) {
		checkScalar();
		rangeCheck(index);
		return floatValues[index];
	}

	/**
	 * @return null when the value is missing
	 */
	public Coverage getCoverage(final int index) {
		checkCoverage();
		rangeCheck(index);
		return coverageValues[index];
	}

	/**
	 * @return the Flag byte code of the value
	 */
	public byte getFlag(final int index) {
		rangeCheck(index);
		return flags[index];
	}

	public String getFlagString(final int index) {
		return Flag.get(getFlag(index)).getName();
	}

	public boolean isValueUnreliable(final int index) {
		rangeCheck(index);
		return isUnreliable(flags[index]);
	}

	public boolean isValueDoubtful(final int index) {
		return Flag.get(getFlag(index)).isDoubtful();
	}

	/**
	 * Keeps the source of the flag and makes its quality doubtful.
	 */
	public void setValueDoubtful(final int index) {
		final Flag flag = Flag.get(getFlag(index));
		// A deleted value becomes original doubtful, as it has no source to keep.
		flags[index] = (flag == Flag.DELETED ? Flag.ORIGINAL_DOUBTFUL : flag.toDoubtful()).toByte();
	}

	/**
	 * The flag keeps its source; it becomes missing for NaN and reliable for a value where it was
	 * unreliable.
	 */
	public void setValue(final int index, final float value) {
		checkScalar();
		rangeCheck(index);
		floatValues[index] = value;
		flags[index] = followValue(flags[index], Float.isNaN(value));
	}

	/**
	 * Like setValue(int, float), with null as the missing value.
	 */
	public void setValue(final int index, final Coverage value) {
		checkCoverage();
		rangeCheck(index);
		coverageValues[index] = value;
		flags[index] = followValue(flags[index], value == null);
	}

	private static byte followValue(final byte flagByte, final boolean missing) {
		final Flag flag = Flag.get(flagByte);
		// A deleted flag is reset to an original flag, so a new value is not marked deleted.
		if (flag == Flag.DELETED) return (missing ? Flag.ORIGINAL_MISSING : Flag.ORIGINAL_RELIABLE).toByte();
		if (missing) return flag.toMissing().toByte();
		return (flag.isUnreliable() ? flag.toReliable() : flag).toByte();
	}

	/**
	 * Sets the value at time, inserting time when the series does not hold it; the flag follows
	 * the value as in setValue.
	 */
	public void put(final long time, final float value) {
		int index = indexOfTime(time);
		if (index == -1) index = insertTime(time);
		setValue(index, value);
	}

	/**
	 * Sets an original value at time: flag original reliable, or original missing for NaN.
	 */
	public void putOriginal(final long time, final float value) {
		checkScalar();
		int index = indexOfTime(time);
		if (index == -1) index = insertTime(time);
		floatValues[index] = value;
		// The earlier flag is overwritten whatever it was, unlike put, where the flag keeps its
		// source.
		flags[index] = (Float.isNaN(value) ? Flag.ORIGINAL_MISSING : Flag.ORIGINAL_RELIABLE).toByte();
	}

	/**
	 * Like putOriginal(long, float), with null as the missing value.
	 */
	public void putOriginal(final long time, final Coverage value) {
		checkCoverage();
		int index = indexOfTime(time);
		if (index == -1) index = insertTime(time);
		coverageValues[index] = value;
		flags[index] = (value == null ? Flag.ORIGINAL_MISSING : Flag.ORIGINAL_RELIABLE).toByte();
	}

	/**
	 * Copies value and flag; both series must be of the same type.
	 */
	public void copyFrom(final TimeSeriesArray src, final int srcIndex, final int dstIndex) {
		if (src.type != type) throw new IllegalArgumentException("src.getType() != getType()");
		src.rangeCheck(srcIndex);
		rangeCheck(dstIndex);
		if (scalar) {
			floatValues[dstIndex] = src.floatValues[srcIndex];
		} else {
			// The Coverage object is shared between both series, not copied.
			coverageValues[dstIndex] = src.coverageValues[srcIndex];
		}
		flags[dstIndex] = src.flags[srcIndex];
	}

	/**
	 * Stores at dstIndex the mean of the srcLength values of src from srcIndex.
	 */
	public void copyMeanValueFrom(final TimeSeriesArray src, final int srcIndex, final int srcLength, final int dstIndex, final boolean skipNan) {
		TimeSeriesAggregationUtils.copyMeanValue(src, srcIndex, srcLength, this, dstIndex, skipNan);
	}

	/**
	 * Stores at dstIndex the sum of the srcLength values of src from srcIndex.
	 */
	public void copyAccumulatedValueFrom(final TimeSeriesArray src, final int srcIndex, final int srcLength, final int dstIndex, final boolean skipNan) {
		TimeSeriesAggregationUtils.copyAccumulatedValue(src, srcIndex, srcLength, this, dstIndex, skipNan);
	}

	/**
	 * Fills the dstLength times up to dstIndex. Each gets the value interpolated linearly between
	 * the last source value at or before it, one of the srcLength values up to srcIndex, and the
	 * source value after that one. There is no extrapolation, and a time next to an unreliable
	 * source value keeps its value.
	 */
	public void interpolateLinear(final TimeSeriesArray src, final int srcIndex, final int srcLength, final int dstIndex, final int dstLength) {
		if (!scalar || !src.scalar) throw new UnsupportedOperationException("interpolateLinear only implemented for scalar time series.");
		final int srcStart = srcIndex - srcLength + 1;
		src.rangeCheck(srcStart);
		src.rangeCheck(srcIndex);
		final int dstStart = dstIndex - dstLength + 1;
		rangeCheck(dstStart);
		rangeCheck(dstIndex);
		int j = srcStart;
		for (int i = dstStart; i <= dstIndex; i++) {
			final long time = times[i];
			// Destination times before the first source time keep their value.
			if (time < src.times[srcStart]) continue;
			while (j < srcIndex && src.times[j + 1] <= time) j++;
			// The loop above leaves j at the last source time at or before time, within
			// srcStart..srcIndex; j only moves forward because both series ascend.
			if (src.times[j] == time) {
				if (!src.isValueUnreliable(j)) copyFrom(src, j, i);
				continue;
			}
			// src.times[j] < time, so the next source value must lie after time
			if (j + 1 >= src.size || src.times[j + 1] < time) continue;
			if (src.isValueUnreliable(j) || src.isValueUnreliable(j + 1)) continue;
			// Example: source times 0 and 60 with values 2 and 6, time 15 gives weight 0.25 and
			// value 3.
			final double weight = (time - src.times[j]) / (double) (src.times[j + 1] - src.times[j]);
			final float value0 = src.floatValues[j];
			final float value1 = src.floatValues[j + 1];
			setValue(i, (float) (value0 + (value1 - value0) * weight));
			if (src.isValueDoubtful(j) || src.isValueDoubtful(j + 1)) setValueDoubtful(i);
		}
	}

	public float getMaxFloatValue(final int startIndex, final int length, final boolean ignoreMissings) {
		return TimeSeriesAggregationUtils.getMaxFloatValue(this, startIndex, length, ignoreMissings);
	}

	public float getMeanFloatValue(final int startIndex, final int length) {
		return TimeSeriesAggregationUtils.getMeanFloatValue(this, startIndex, length);
	}

	public float getMeanFloatValue(final int startIndex, final int length, final boolean ignoreMissings) {
		return TimeSeriesAggregationUtils.getMeanFloatValue(this, startIndex, length, ignoreMissings);
	}

	public float getAccumulatedFloatValue(final int startIndex, final int length, final boolean ignoreMissings) {
		return TimeSeriesAggregationUtils.getAccumulatedFloatValue(this, startIndex, length, ignoreMissings);
	}
}

package nl.ixvodex.util.timeseries;

import java.io.DataOutput;
import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.util.Period;

/**
 * The valid times of a time series. Long.MIN_VALUE and Long.MAX_VALUE are never valid times.
 * Implementations are immutable and compare by value.
 */
public interface TimeStep extends Comparable<TimeStep> {

	/**
	 * Must be false for Long.MIN_VALUE and Long.MAX_VALUE, whatever the grid.
	 */
	boolean isValidTime(long time);

	/**
	 * @return the largest valid time before time; an off-grid time gives the valid time just before it
	 */
	long previousTime(long time);

	long previousTime(long time, int nrOfTimes);

	/**
	 * @return the smallest valid time after time
	 */
	long nextTime(long time);

	long nextTime(long time, int nrOfTimes);

	long nearestTime(long time);

	/**
	 * @return the number of steps from the valid startTime to the valid time
	 */
	int indexOfTime(long time, long startTime);

	/**
	 * @return the period from the previous time up to and including the valid time
	 */
	Period getAggregationPeriod(long time);

	int getNrOfTimesInPeriod(Period period);

	/**
	 * True when every step lasts the same number of millis, see getStepMillis.
	 */
	boolean isEquidistantMillis();

	long getStepMillis();

	/**
	 * TimeStepUtils.compare orders steps by getMaximumStepMillis first and by this value second,
	 * so these two decide the fine-to-coarse order.
	 */
	long getMinimumStepMillis();

	long getMaximumStepMillis();

	/**
	 * Raw offset from UTC of the zone the step is defined in.
	 */
	long getTimeZoneOffset();

	/**
	 * @return every valid time of the period, both ends included
	 */
	long[] createTimesArray(Period period);

	/**
	 * Fills length consecutive valid times from the valid startTime into times from pos.
	 */
	void fillTimesArray(long[] times, int pos, int length, long startTime);

	TimeStep forTimeZone(TimeZone timeZone);

	/**
	 * False only for a step without a time grid, which accepts any time.
	 */
	boolean isRegular();

	/**
	 * Its int id is written before the output of marshal and breaks ties in TimeStepUtils.compare.
	 */
	TimeStepType getType();

	/**
	 * Text that TimeStepUtils.parseTimeStep turns back into an equal step.
	 */
	String getId();

	/**
	 * Writes what the unmarshaller of getType() reads.
	 */
	void marshal(DataOutput out) throws IOException;
}

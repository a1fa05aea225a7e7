/*
 * Singleton TimeStep for times with no fixed spacing. Every time except Long.MIN_VALUE and
 * Long.MAX_VALUE is valid, and nearestTime returns its input. Operations that need a step grid,
 * such as next, previous, index or filling time arrays, throw UnsupportedOperationException.
 * marshal writes no bytes and the unmarshaller returns INSTANCE without reading, so the singleton
 * is restored on reading. forTimeZone also returns the same instance, since the time zone offset
 * is always 0.
 */
package nl.ixvodex.util.timeseries;

import java.io.DataOutput;
import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.util.Period;

public final class IrregularTimeStep implements TimeStep {
  public static final IrregularTimeStep INSTANCE = new IrregularTimeStep();

  private IrregularTimeStep() {
  }

  /**
   * Only the two extreme long values are rejected; all other times count as valid.
   */
  public boolean isValidTime(final long time) {
    if (time == Long.MIN_VALUE) return false;
    if (time == Long.MAX_VALUE) return false;
    return true;
  }

  /**
   * Writes nothing. The matching unmarshaller reads nothing, so the stream position stays in step.
   */
  public void marshal(final DataOutput out) throws IOException {
  }

  @Override
  public TimeStepType getType() {
    return TimeStepType.IRREGULAR;
  }

  @Override
  public String getId() {
    return "NETS";
  }

  public String toString() {
    return "nonequidistant";
  }

  /**
   * Returns the time unchanged, but throws for the two extreme values that isValidTime rejects.
   */
  public long nearestTime(final long time) {
    if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
    if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
    return time;
  }

  /**
   * Ignores its input and always gives the singleton.
   */
  public static TimeStepUnmarshaller getUnmarshaller() {
    return in -> INSTANCE;
  }

  public boolean isRegular() {
    return false;
  }

  public long previousTime(final long time) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  public long previousTime(final long time, final int nrOfTimes) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  public long nextTime(final long time) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  public long nextTime(final long time, final int nrOfTimes) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  public int indexOfTime(final long time, final long startTime) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  public Period getAggregationPeriod(long time) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }


  public int getNrOfTimesInPeriod(final Period period) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  public boolean isEquidistantMillis() {
    return false;
  }

  public long getStepMillis() {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  /**
   * With no fixed step, the bounds span from 1 millisecond to Long.MAX_VALUE.
   */
  public long getMinimumStepMillis() {
    return 1;
  }

  public long getMaximumStepMillis() {
    return Long.MAX_VALUE;
  }

  public long getTimeZoneOffset() {
    return 0;
  }

  public long[] createTimesArray(Period period) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  public void fillTimesArray(long[] times, int pos, int length, long startTime) {
    throw new UnsupportedOperationException("Not supported for irregular time step");
  }

  /**
   * No time zone state is held, so the same singleton serves every zone.
   */
  @Override
  public IrregularTimeStep forTimeZone(TimeZone timeZone) {
    return INSTANCE;
  }

  @Override
  public int compareTo(TimeStep o) {
    // Ordering against other time steps is left entirely to TimeStepUtils.compare.
    return TimeStepUtils.compare(this, o);
  }
}

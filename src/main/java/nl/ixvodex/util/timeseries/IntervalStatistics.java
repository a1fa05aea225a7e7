/*
 * Immutable holder for a long value, an array of periods and an array of values, with a shared
 * NONE instance that has empty arrays. NONE is recognised by identity: it reports zero memory and
 * prints as "NONE".
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Period;

public class IntervalStatistics implements MemorySizeProvider {
  public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(IntervalStatistics.class);
  public static final IntervalStatistics NONE = new IntervalStatistics(SHALLOW_MEMORY_SIZE, Period.EMPTY_ARRAY, ObjectArrayUtils.EMPTY_ARRAY);
  private final long intervalStatistics;
  private final Period[] periodsForStatistics;
  private final Object[] values;

  /**
   * The arrays are stored as given, not copied, so later changes by the caller show through the
   * getters.
   */
  public static IntervalStatistics createFor(final long intervalStatistics, final Period[] periodsForStatistics, final Object[] values) {
    return new IntervalStatistics(intervalStatistics, periodsForStatistics, values);
  }

  private IntervalStatistics(final long intervalStatistics, final Period[] periodsForStatistics, final Object[] values) {
    this.intervalStatistics = intervalStatistics;
    this.periodsForStatistics = periodsForStatistics;
    this.values = values;
  }

  public Object[] getValues() {
    return values;
  }

  /**
   * NONE reports 0. Other instances report only their shallow size, so the arrays they hold are
   * not counted.
   */
  public long getMemorySize() {
    if (this == NONE)
      return 0;
    return SHALLOW_MEMORY_SIZE;
  }

  public String toString() {
    if (this == NONE)
      return "NONE";
    return super.toString();
  }

  public Period[] getStatisticsIntervals() {
    return periodsForStatistics;
  }

  public long getIntervalStatistics() {
    return intervalStatistics;
  }
}

package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.MemorySizeProvider;

/**
 * Statistics of the periods of one flag category of a series. AllPeriodStatistics holds twenty of
 * them; NONE stands for a category without periods.
 */
public final class PeriodStatistics implements MemorySizeProvider {
	/**
	 * The constructor is private, so this is the only instance and may be compared with ==.
	 */
	public static final PeriodStatistics NONE = new PeriodStatistics();

	private PeriodStatistics() {
	}

	/**
	 * NONE is shared by every holder, so like the other NONE instances it counts as 0 bytes.
	 */
	@Override
	public long getMemorySize() {
		return 0;
	}
}

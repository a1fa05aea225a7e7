/*
 * Bundles twenty PeriodStatistics objects into one immutable value and reports how much memory it
 * holds. Callers get instances only through createFor, which uses containsNonNone to check whether
 * any argument differs from PeriodStatistics.NONE. If none does, createFor returns the shared NONE
 * instance instead of building a new object. So an all-NONE bundle is always that singleton, and
 * getMemorySize and toString can spot the empty case with a reference comparison. The memory size
 * is this object's shallow size plus the size reported by each of the twenty held statistics.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;

public final class AllPeriodStatistics implements MemorySizeProvider {
	/**
	 * Computed once at class initialisation and shared by every instance; getMemorySize starts its
	 * total from this value.
	 */
	public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(AllPeriodStatistics.class);

	/**
	 * Shared empty instance with PeriodStatistics.NONE in all twenty slots. createFor returns it
	 * whenever every argument is PeriodStatistics.NONE, and the identity tests in getMemorySize
	 * and toString rely on it being the only such instance.
	 */
	public static final AllPeriodStatistics NONE = new AllPeriodStatistics(
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE,
			PeriodStatistics.NONE
	);

	/**
	 * Ten final references set once in the constructor; on instances from createFor each holds
	 * exactly the argument given there, PeriodStatistics.NONE included.
	 */
	private final PeriodStatistics missingPeriods;
	private final PeriodStatistics originalReliablePeriods;
	private final PeriodStatistics correctedReliablePeriods;
	private final PeriodStatistics completedReliablePeriods;

	private final PeriodStatistics originalDoubtfulPeriods;
	private final PeriodStatistics correctedDoubtfulPeriods;
	private final PeriodStatistics completedDoubtfulPeriods;

	private final PeriodStatistics originalUnreliableNonMissingPeriods;
	private final PeriodStatistics correctedUnreliableNonMissingPeriods;
	private final PeriodStatistics completedUnreliableNonMissingPeriods;

	/**
	 * Ten more references held the same way. Together with the ten above they make the twenty
	 * slots that containsNonNone, the constructor and getMemorySize each walk in the same order.
	 */
	private final PeriodStatistics softMinPeriods;
	private final PeriodStatistics softMaxPeriods;
	private final PeriodStatistics hardMinPeriods;
	private final PeriodStatistics hardMaxPeriods;
	private final PeriodStatistics sameReadingPeriods;
	private final PeriodStatistics rateOfChangePeriods;
	private final PeriodStatistics temporaryShiftPeriods;
	private final PeriodStatistics seriesComparisonPeriods;
	private final PeriodStatistics flagComparisonPeriods;
	private final PeriodStatistics spatialHomogeneityPeriods;

	/**
	 * The only public way to get an instance, since the constructor is private. Arguments are
	 * stored as given, with no null check: a null is not the NONE instance, so it counts as data,
	 * is kept in a new instance, and later makes getMemorySize throw NullPointerException.
	 */
	public static AllPeriodStatistics createFor(final PeriodStatistics missingPeriods,
			final PeriodStatistics originalReliablePeriods,
			final PeriodStatistics correctedReliablePeriods,
			final PeriodStatistics completedReliablePeriods,
			final PeriodStatistics originalDoubtfulPeriods,
			final PeriodStatistics correctedDoubtfulPeriods,
			final PeriodStatistics completedDoubtfulPeriods,
			final PeriodStatistics originalUnreliableNonMissingPeriods,
			final PeriodStatistics correctedUnreliableNonMissingPeriods,
			final PeriodStatistics completedUnreliableNonMissingPeriods,
			final PeriodStatistics softMinPeriods,
			final PeriodStatistics softMaxPeriods,
			final PeriodStatistics hardMinPeriods,
			final PeriodStatistics hardMaxPeriods,
			final PeriodStatistics sameReadingPeriods,
			final PeriodStatistics rateOfChangePeriods,
			final PeriodStatistics temporaryShiftPeriods,
			final PeriodStatistics seriesComparisonPeriods,
			final PeriodStatistics flagComparisonPeriods,
			final PeriodStatistics spatialHomogeneityPeriods
	) {
		// For example, if only rateOfChangePeriods differs from NONE, containsNonNone returns
		// true, this negated test is false and a new instance is built; if all twenty arguments
		// are NONE, the test is true.
		if (!containsNonNone(missingPeriods,
				originalReliablePeriods,
				correctedReliablePeriods,
				completedReliablePeriods,
				originalDoubtfulPeriods,
				correctedDoubtfulPeriods,
				completedDoubtfulPeriods,
				originalUnreliableNonMissingPeriods,
				correctedUnreliableNonMissingPeriods,
				completedUnreliableNonMissingPeriods,
				softMinPeriods,
				softMaxPeriods,
				hardMinPeriods,
				hardMaxPeriods,
				sameReadingPeriods,
				rateOfChangePeriods,
				temporaryShiftPeriods,
				seriesComparisonPeriods,
				flagComparisonPeriods,
				spatialHomogeneityPeriods
		)) {
			// Reusing the singleton means an empty result allocates nothing, and later code can
			// test for emptiness with == NONE.
			return NONE;
		}
		// Arguments pass by position and all share one type, so swapping two still compiles but
		// stores a statistic under the wrong getter; keep this order matched to the constructor's.
		return new AllPeriodStatistics(missingPeriods,
				originalReliablePeriods,
				correctedReliablePeriods,
				completedReliablePeriods,
				originalDoubtfulPeriods,
				correctedDoubtfulPeriods,
				completedDoubtfulPeriods,
				originalUnreliableNonMissingPeriods,
				correctedUnreliableNonMissingPeriods,
				completedUnreliableNonMissingPeriods,
				softMinPeriods,
				softMaxPeriods,
				hardMinPeriods,
				hardMaxPeriods,
				sameReadingPeriods,
				rateOfChangePeriods,
				temporaryShiftPeriods,
				seriesComparisonPeriods,
				flagComparisonPeriods,
				spatialHomogeneityPeriods
		);
	}

	/**
	 * Compares each argument by reference against PeriodStatistics.NONE and returns at the first
	 * one that differs; any other PeriodStatistics object counts as present, whatever it contains.
	 */
	private static boolean containsNonNone(final PeriodStatistics missingPeriods,
			final PeriodStatistics originalReliablePeriods,
			final PeriodStatistics correctedReliablePeriods,
			final PeriodStatistics completedReliablePeriods,
			final PeriodStatistics originalDoubtfulPeriods,
			final PeriodStatistics correctedDoubtfulPeriods,
			final PeriodStatistics completedDoubtfulPeriods,
			final PeriodStatistics originalUnreliableNonMissingPeriods,
			final PeriodStatistics correctedUnreliableNonMissingPeriods,
			final PeriodStatistics completedUnreliableNonMissingPeriods,
			final PeriodStatistics softMinPeriods,
			final PeriodStatistics softMaxPeriods,
			final PeriodStatistics hardMinPeriods,
			final PeriodStatistics hardMaxPeriods,
			final PeriodStatistics sameReadingPeriods,
			final PeriodStatistics rateOfChangePeriods,
			final PeriodStatistics temporaryShiftPeriods,
			final PeriodStatistics seriesComparisonPeriods,
			final PeriodStatistics flagComparisonPeriods,
			final PeriodStatistics spatialHomogeneityPeriods
	) {
		// The order of these tests changes only how soon the method returns, not its result, since
		// every argument gets the same test.
		if (missingPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (originalReliablePeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (correctedReliablePeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (completedReliablePeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (originalDoubtfulPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (correctedDoubtfulPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (completedDoubtfulPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (originalUnreliableNonMissingPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (correctedUnreliableNonMissingPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (completedUnreliableNonMissingPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (softMinPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (softMaxPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (hardMinPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (hardMaxPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (sameReadingPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (rateOfChangePeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (temporaryShiftPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (seriesComparisonPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (flagComparisonPeriods != PeriodStatistics.NONE) {
			return true;
		}
		if (spatialHomogeneityPeriods != PeriodStatistics.NONE) {
			return true;
		}
		// Reached only when all twenty arguments are the NONE instance.
		return false;
	}

	/**
	 * Private, so outside this class instances come only from createFor; it copies references and
	 * does no checking of its own.
	 */
	private AllPeriodStatistics(final PeriodStatistics missingPeriods,
			final PeriodStatistics originalReliablePeriods,
			final PeriodStatistics correctedReliablePeriods,
			final PeriodStatistics completedReliablePeriods,
			final PeriodStatistics originalDoubtfulPeriods,
			final PeriodStatistics correctedDoubtfulPeriods,
			final PeriodStatistics completedDoubtfulPeriods,
			final PeriodStatistics originalUnreliableNonMissingPeriods,
			final PeriodStatistics correctedUnreliableNonMissingPeriods,
			final PeriodStatistics completedUnreliableNonMissingPeriods,
			final PeriodStatistics softMinPeriods,
			final PeriodStatistics softMaxPeriods,
			final PeriodStatistics hardMinPeriods,
			final PeriodStatistics hardMaxPeriods,
			final PeriodStatistics sameReadingPeriods,
			final PeriodStatistics rateOfChangePeriods,
			final PeriodStatistics temporaryShiftPeriods,
			final PeriodStatistics seriesComparisonPeriods,
			final PeriodStatistics flagComparisonPeriods,
			final PeriodStatistics spatialHomogeneityPeriods
	) {
		this.missingPeriods = missingPeriods;
		this.originalReliablePeriods = originalReliablePeriods;
		this.correctedReliablePeriods = correctedReliablePeriods;
		this.completedReliablePeriods = completedReliablePeriods;
		this.originalDoubtfulPeriods = originalDoubtfulPeriods;
		this.correctedDoubtfulPeriods = correctedDoubtfulPeriods;
		this.completedDoubtfulPeriods = completedDoubtfulPeriods;
		this.originalUnreliableNonMissingPeriods = originalUnreliableNonMissingPeriods;
		this.correctedUnreliableNonMissingPeriods = correctedUnreliableNonMissingPeriods;
		this.completedUnreliableNonMissingPeriods = completedUnreliableNonMissingPeriods;
		this.softMinPeriods = softMinPeriods;
		this.softMaxPeriods = softMaxPeriods;
		this.hardMinPeriods = hardMinPeriods;
		this.hardMaxPeriods = hardMaxPeriods;
		this.sameReadingPeriods = sameReadingPeriods;
		this.rateOfChangePeriods = rateOfChangePeriods;
		this.temporaryShiftPeriods = temporaryShiftPeriods;
		this.seriesComparisonPeriods = seriesComparisonPeriods;
		this.flagComparisonPeriods = flagComparisonPeriods;
		this.spatialHomogeneityPeriods = spatialHomogeneityPeriods;
	}

	/**
	 * Each getter returns the stored reference unchanged; on NONE every getter returns
	 * PeriodStatistics.NONE.
	 */
	public PeriodStatistics getMissingPeriods() {
		return missingPeriods;
	}

	public PeriodStatistics getOriginalReliablePeriods() {
		return originalReliablePeriods;
	}

	public PeriodStatistics getCorrectedReliablePeriods() {
		return correctedReliablePeriods;
	}

	public PeriodStatistics getCompletedReliablePeriods() {
		return completedReliablePeriods;
	}

	public PeriodStatistics getOriginalDoubtfulPeriods() {
		return originalDoubtfulPeriods;
	}

	public PeriodStatistics getCorrectedDoubtfulPeriods() {
		return correctedDoubtfulPeriods;
	}

	public PeriodStatistics getCompletedDoubtfulPeriods() {
		return completedDoubtfulPeriods;
	}

	public PeriodStatistics getOriginalUnreliableNonMissingPeriods() {
		return originalUnreliableNonMissingPeriods;
	}

	public PeriodStatistics getCorrectedUnreliableNonMissingPeriods() {
		return correctedUnreliableNonMissingPeriods;
	}

	public PeriodStatistics getCompletedUnreliableNonMissingPeriods() {
		return completedUnreliableNonMissingPeriods;
	}

	public PeriodStatistics getSoftMinPeriods() {
		return softMinPeriods;
	}

	public PeriodStatistics getSoftMaxPeriods() {
		return softMaxPeriods;
	}

	public PeriodStatistics getHardMinPeriods() {
		return hardMinPeriods;
	}

	public PeriodStatistics getHardMaxPeriods() {
		return hardMaxPeriods;
	}

	public PeriodStatistics getSameReadingPeriods() {
		return sameReadingPeriods;
	}

	public PeriodStatistics getRateOfChangePeriods() {
		return rateOfChangePeriods;
	}

	public PeriodStatistics getTemporaryShiftPeriods() {
		return temporaryShiftPeriods;
	}

	public PeriodStatistics getSeriesComparisonPeriods() {
		return seriesComparisonPeriods;
	}

	public PeriodStatistics getFlagComparisonPeriods() {
		return flagComparisonPeriods;
	}

	public PeriodStatistics getSpatialHomogeneityPeriods() {
		return spatialHomogeneityPeriods;
	}

	@Override
	public long getMemorySize() {
		// The shared NONE instance reports zero, so it adds nothing when memory is summed over the
		// many places that refer to it.
		if (this == NONE) {
			return 0;
		}
		// Worked example: with only missingPeriods set to a statistic of size m, the result is
		// SHALLOW_MEMORY_SIZE + m plus nineteen times what PeriodStatistics.NONE.getMemorySize()
		// reports, since slots holding NONE are still asked for their size.
		long res = SHALLOW_MEMORY_SIZE;
		res += missingPeriods.getMemorySize();
		res += originalReliablePeriods.getMemorySize();
		res += correctedReliablePeriods.getMemorySize();
		res += completedReliablePeriods.getMemorySize();
		res += originalDoubtfulPeriods.getMemorySize();
		res += correctedDoubtfulPeriods.getMemorySize();
		res += completedDoubtfulPeriods.getMemorySize();
		res += originalUnreliableNonMissingPeriods.getMemorySize();
		res += correctedUnreliableNonMissingPeriods.getMemorySize();
		res += completedUnreliableNonMissingPeriods.getMemorySize();
		res += softMinPeriods.getMemorySize();
		res += softMaxPeriods.getMemorySize();
		res += hardMinPeriods.getMemorySize();
		res += hardMaxPeriods.getMemorySize();
		res += sameReadingPeriods.getMemorySize();
		res += rateOfChangePeriods.getMemorySize();
		res += temporaryShiftPeriods.getMemorySize();
		res += seriesComparisonPeriods.getMemorySize();
		res += flagComparisonPeriods.getMemorySize();
		res += spatialHomogeneityPeriods.getMemorySize();
		return res;
	}

	@Override
	public String toString() {
		// The identity check gives the shared empty instance a readable name.
		if (this == NONE) {
			return "NONE";
		}
		// Any other instance prints as Object.toString does: the class name, '@' and the hex hash
		// code, without its contents.
		return super.toString();
	}
}

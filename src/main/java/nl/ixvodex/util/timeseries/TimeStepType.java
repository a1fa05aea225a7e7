package nl.ixvodex.util.timeseries;

/**
 * Kind of a time step. The int id is stored before a marshalled time step, so the ids must never
 * change; getByIntId(id).getUnmarshaller() reads the step back.
 */
public enum TimeStepType {
	/**
	 * Each getUnmarshaller runs while this enum initialises, before TYPES is filled, so it must
	 * not need getByIntId.
	 */
	IRREGULAR("irregular", 0, IrregularTimeStep.getUnmarshaller()),
	SIMPLE_EQUIDISTANT("simpleEquidistant", 1, SimpleEquidistantTimeStep.getUnmarshaller()),
	TIMES_OF_DAY("timesOfDay", 2, TimesOfDayTimeStep.getUnmarshaller()),
	TIMES_OF_WEEK("timesOfWeek", 3, TimesOfWeekTimeStep.getUnmarshaller()),
	TIMES_OF_DAY_DAYLIGHT_SAVING("timesOfDayDaylightSaving", 4, TimesOfDayDaylightSavingTimeStep.getUnmarshaller()),
	TIMES_OF_WEEK_DAYLIGHT_SAVING("timesOfWeekDaylightSaving", 5, TimesOfWeekDaylightSavingTimeStep.getUnmarshaller());

	private static final TimeStepType[] TYPES;

	private final String name;
	private final int intId;
	private final TimeStepUnmarshaller unmarshaller;

	static {
		// Ids run from 0 to count - 1, so they index TYPES directly.
		final TimeStepType[] constants = TimeStepType.class.getEnumConstants();
		TYPES = new TimeStepType[constants.length];
		for (final TimeStepType constant : constants) {
			// If two constants share an id, one slot stays null. An id of count or more throws
			// ArrayIndexOutOfBoundsException while the class loads.
			TYPES[constant.intId] = constant;
		}
	}

	TimeStepType(final String name, final int intId, final TimeStepUnmarshaller unmarshaller) {
		this.name = name;
		this.intId = intId;
		this.unmarshaller = unmarshaller;
	}

	/**
	 * @return null for an unknown id
	 */
	public static TimeStepType getByIntId(final int intId) {
		// Ids read from input can be out of range; for example, -1 or 6 give null rather than an
		// exception.
		if (intId < 0) return null;
		if (intId >= TYPES.length) return null;
		return TYPES[intId];
	}

	public int getIntId() {
		return intId;
	}

	public TimeStepUnmarshaller getUnmarshaller() {
		return unmarshaller;
	}

	@Override
	public String toString() {
		// This returns the camel-case name, such as timesOfDay, and not the constant name.
		return name;
	}
}

/*
 * Lists cell methods, each with units, a description and a lowercase id taken from its constant
 * name, and looks them up by that id.
 */
package nl.ixvodex.util.timeseries;

import java.util.HashMap;
import java.util.Map;

public enum CellMethod {
	NONE("", "none"),

	POINT("u", "The data values are representative of points in space or time (instantaneous). "
			+ "This is the default method for a quantity that is intensive with respect to the specified dimension."),
	SUM("u", "The data values are representative of a sum or accumulation over the cell. "
			+ "This is the default method for a quantity that is extensive with respect to the specified dimension."),
	MAXIMUM("u", "Maximum"),
	MEDIAN("u", "Median"),
	MID_RANGE("u", "Average of maximum and minimum"),
	MINIMUM("u", "Minimum"),
	MEAN("u", "Mean (average value)"),
	MODE("u", "Mode (most common value)"),
	STANDARD_DEVIATION("u", "Standard deviation"),
	VARIANCE("u2", "Variance"),

	;

	private static final Map<String, CellMethod> MAP;

	static {
		// getEnumConstants returns constants in declaration order, so the skipped index 0 is NONE
		// only while NONE is declared first.
		final CellMethod[] constants = CellMethod.class.getEnumConstants();
		MAP = new HashMap<String, CellMethod>(constants.length);
		// NONE (index 0) is not looked up by id
		for (int i = 1; i < constants.length; i++) {
			final CellMethod constant = constants[i];
			MAP.put(constant.id, constant);
		}
	}

	private final String id;
	private final String units;
	private final String description;

	public static CellMethod get(final String id) {
		if (id == null) {
			throw new IllegalArgumentException("id == null");
		}
		// Keys are the lowercase names, so get("mid_range") gives MID_RANGE, while get("MEAN") and
		// get("none") give null.
		return MAP.get(id);
	}

	private CellMethod(final String units, final String description) {
		// Ids follow the constant name, so renaming a constant changes its lookup key.
		this.id = name().toLowerCase();
		this.units = units;
		this.description = description;
	}

	public String getId() {
		// NONE reports no id, yet its toString still returns the stored id "none".
		return this == NONE ? null : id;
	}

	public String getUnits() {
		return units;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return id;
	}
}

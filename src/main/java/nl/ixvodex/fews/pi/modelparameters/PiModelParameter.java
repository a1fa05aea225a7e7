/*
 * Wraps one model parameter from the PI castor binding. createFromCastor checks its inputs, takes
 * the one value the castor object carries and builds an immutable parameter tied to its group.
 * getCastorObject turns it back into a castor object, choosing the setter by the value's Java
 * type, with date/times converted through PiCastorUtils in the caller's time zone.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.pi.PiCastorUtils;
import nl.ixvodex.util.CompoundKey;

/**
 * One parameter of a PI model parameter group. The value is a String, Integer, Double, Boolean, or
 * a Long holding a date/time in millis. A parameter without a name is named by its id.
 */
public class PiModelParameter {
	private final String id;
	private final String name;
	private final boolean modified;
	private final Object value;
	private final PiModelParameterGroup parameterGroup;
	/**
	 * Built once from the parameter id and the group's id, so equal parameter ids in different
	 * groups get different keys.
	 */
	private final CompoundKey<String, String> key;

	private PiModelParameter(final String id, final String name, final boolean modified, final Object value, final PiModelParameterGroup parameterGroup) {
		this.id = id;
		// A null name falls back to the id, so getName never returns null.
		this.name = name == null ? id : name;
		this.modified = modified;
		this.value = value;
		this.parameterGroup = parameterGroup;
		this.key = new CompoundKey<String, String>(id, parameterGroup.getId());
	}

	/**
	 * Date/time values are read in the given time zone.
	 */
	public static PiModelParameter createFromCastor(final ModelParameterComplexType castor, final TimeZone timeZone, final PiModelParameterGroup group) throws IOException {
		if (castor == null) throw new IllegalArgumentException("castor == null");
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		if (group == null) throw new IllegalArgumentException("group == null");

		final Object value;
		// The checks run in a fixed order and the first that holds wins: string, then int, double,
		// boolean, date/time.
		if (castor.getStringValue() != null) {
			value = castor.getStringValue();
		} else if (castor.hasIntValue()) {
			value = castor.getIntValue();
		} else if (castor.hasDblValue()) {
			value = castor.getDblValue();
		} else if (castor.hasBoolValue()) {
			value = castor.getBoolValue();
		} else if (castor.getDateTimeValue() != null) {
			value = PiCastorUtils.getDateTime(castor.getDateTimeValue(), timeZone);
		} else {
			// A parameter with none of the five values is rejected instead of getting a null
			// value.
			throw new IOException("No value for model parameter " + castor.getId() + " of group " + group.getId());
		}
		return new PiModelParameter(castor.getId(), castor.getName(), castor.getModified(), value, group);
	}

	/**
	 * (parameter id, group id)
	 */
	public CompoundKey<String, String> getKey() {
		return key;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isModified() {
		return modified;
	}

	public PiModelParameterGroup getParameterGroup() {
		return parameterGroup;
	}

	/**
	 * Date/time values are written in the given time zone.
	 */
	public ModelParameterComplexType getCastorObject(final TimeZone timeZone) {
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		final ModelParameterComplexType res = new ModelParameterComplexType();
		res.setId(id);
		// A name equal to the id is left out, so a parameter read without a name is written back
		// without one.
		if (!name.equals(id)) res.setName(name);
		res.setModified(modified);
		if (value instanceof String) {
			res.setStringValue((String) value);
		} else if (value instanceof Integer) {
			res.setIntValue((Integer) value);
		} else if (value instanceof Double) {
			res.setDblValue((Double) value);
		} else if (value instanceof Boolean) {
			res.setBoolValue((Boolean) value);
		} else {
			// Any value that is not one of the four other types is cast to Long as date/time
			// millis; createFromCastor stores no other kind.
			res.setDateTimeValue(PiCastorUtils.createPiDateTime((Long) value, timeZone));
		}
		return res;
	}
}

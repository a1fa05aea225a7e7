package nl.ixvodex.util;

import java.io.IOException;
import java.util.ArrayList;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;
import ucar.nc2.iosp.netcdf3.N3iosp;

/**
 * Helpers for reading CF and UGRID metadata with netcdf-java, and for copying variables into a
 * NetCDF file that is being written.
 */
public final class NetcdfUtils {

	/**
	 * Static helpers only; the private constructor blocks instances.
	 */
	private NetcdfUtils() {
	}

	/**
	 * Returns the first of the named variables that holds latitudes (CF standard_name "latitude"
	 * or units degrees_north), or null.
	 */
	public static Variable getLatitudeCoordinateVariable(final NetcdfFile netcdfFile, final String[] variableNames) {
		// Units match only in the spellings listed here, case included, so "Degrees_North" is not
		// found.
		return findVariable(netcdfFile, variableNames, "latitude", "degrees_north", "degree_north", "degree_N", "degrees_N", "degreeN", "degreesN");
	}

	/**
	 * Returns the first of the named variables that holds longitudes (CF standard_name "longitude"
	 * or units degrees_east), or null.
	 */
	public static Variable getLongitudeCoordinateVariable(final NetcdfFile netcdfFile, final String[] variableNames) {
		return findVariable(netcdfFile, variableNames, "longitude", "degrees_east", "degree_east", "degree_E", "degrees_E", "degreeE", "degreesE");
	}

	/**
	 * Returns the first of the named variables that holds projected x coordinates (CF
	 * standard_name "projection_x_coordinate" or axis "X"), or null.
	 */
	public static Variable getXCoordinateVariable(final NetcdfFile netcdfFile, final String[] variableNames) {
		return findAxisVariable(netcdfFile, variableNames, "projection_x_coordinate", "X");
	}

	/**
	 * Returns the first of the named variables that holds projected y coordinates (CF
	 * standard_name "projection_y_coordinate" or axis "Y"), or null.
	 */
	public static Variable getYCoordinateVariable(final NetcdfFile netcdfFile, final String[] variableNames) {
		return findAxisVariable(netcdfFile, variableNames, "projection_y_coordinate", "Y");
	}

	/**
	 * Names are tried in the given order and the first variable that matches wins, so the order of
	 * variableNames sets the priority. Names that are not in the file are skipped.
	 */
	private static Variable findVariable(final NetcdfFile netcdfFile, final String[] variableNames, final String standardName, final String... units) {
		for (final String variableName : variableNames) {
			final Variable variable = netcdfFile.findVariable(variableName);
			if (variable == null) continue;
			// Within one variable standard_name is checked before units, but across variables the
			// name order decides.
			if (standardName.equals(getAttributeStringValue(variable, "standard_name"))) return variable;
			final String unit = getAttributeStringValue(variable, "units");
			for (final String u : units) {
				if (u.equals(unit)) return variable;
			}
		}
		return null;
	}

	/**
	 * Unlike standard_name, the axis compares without case, so "x" matches "X".
	 */
	private static Variable findAxisVariable(final NetcdfFile netcdfFile, final String[] variableNames, final String standardName, final String axis) {
		for (final String variableName : variableNames) {
			final Variable variable = netcdfFile.findVariable(variableName);
			if (variable == null) continue;
			if (standardName.equals(getAttributeStringValue(variable, "standard_name"))) return variable;
			if (axis.equalsIgnoreCase(getAttributeStringValue(variable, "axis"))) return variable;
		}
		return null;
	}

	/**
	 * Returns the variable named by the CF "bounds" attribute of the variable, or null.
	 */
	public static Variable getBoundsVariableForVariable(final NetcdfFile netcdfFile, final Variable variable) {
		final String boundsVariableName = getAttributeStringValue(variable, "bounds");
		// A bounds name that is not in the file also gives null, unlike ancillary_variables, which
		// throws.
		if (boundsVariableName == null) return null;
		return netcdfFile.findVariable(boundsVariableName);
	}

	/**
	 * Returns the variables named, separated by blanks, in the "ancillary_variables" attribute, in
	 * that order; empty when the attribute is absent.
	 *
	 * @throws IOException when a named variable is not in the file
	 */
	public static ArrayList<Variable> getAncillaryVariablesForVariable(final NetcdfFile netcdfFile, final Variable variable) throws IOException {
		final ArrayList<Variable> res = new ArrayList<Variable>();
		final String names = getAttributeStringValue(variable, "ancillary_variables");
		if (names == null) return res;
		// Trimming first keeps a leading blank from giving an empty first name. An all-blank
		// attribute still splits to {""}, which the next line skips.
		for (final String name : names.trim().split("\\s+")) {
			if (name.isEmpty()) continue;
			final Variable ancillaryVariable = netcdfFile.findVariable(name);
			// A dangling name fails the whole call instead of being left out, so callers never get
			// a shorter list.
			if (ancillaryVariable == null) {
				throw new IOException("Invalid NetCDF file: attribute ancillary_variables of variable " + variable.getFullName()
						+ " in NetCDF file " + netcdfFile.getLocation() + " refers to variable with name '" + name
						+ "' but this variable was not found in the NetCDF file.");
			}
			res.add(ancillaryVariable);
		}
		return res;
	}

	/**
	 * Returns the text of the attribute, or null when the variable has no such text attribute.
	 */
	public static String getAttributeStringValue(final Variable variable, final String attributeName) {
		final Attribute attribute = variable.findAttribute(attributeName);
		if (attribute == null) return null;
		return attribute.getStringValue();
	}

	/**
	 * Returns the attribute as an int, also when it is written as text, or Integer.MIN_VALUE when
	 * it is missing or not a whole number.
	 */
	public static int getAttributeIntegerValue(final Variable variable, final String attributeName) {
		final Attribute attribute = variable.findAttribute(attributeName);
		if (attribute == null) return Integer.MIN_VALUE;
		// Text attributes are trimmed before parsing, so " 5 " gives 5.
		if (attribute.isString()) {
			try {
				return Integer.parseInt(attribute.getStringValue().trim());
			} catch (NumberFormatException e) {
				return Integer.MIN_VALUE;
			}
		}
		final Number number = attribute.getNumericValue();
		if (number == null) return Integer.MIN_VALUE;
		// Integer.MIN_VALUE also serves as the "absent" result, so a stored value of
		// Integer.MIN_VALUE cannot be told apart from a missing one.
		return number.intValue();
	}

	/**
	 * Returns the "_FillValue" or else the "missing_value" of the variable. Without either, a
	 * floating point variable has the NetCDF default fill value and other variables give NaN.
	 */
	public static double getMissingValueDouble(final Variable variable) {
		// _FillValue wins over missing_value. A text-typed one is skipped, not parsed.
		for (final String attributeName : new String[]{"_FillValue", "missing_value"}) {
			final Attribute attribute = variable.findAttribute(attributeName);
			if (attribute == null || attribute.isString()) continue;
			final Number number = attribute.getNumericValue();
			if (number != null) return number.doubleValue();
		}
		// These NetCDF-3 default fill values apply only when neither attribute gives a number.
		if (variable.getDataType() == DataType.DOUBLE) return N3iosp.NC_FILL_DOUBLE;
		if (variable.getDataType() == DataType.FLOAT) return N3iosp.NC_FILL_FLOAT;
		return Double.NaN;
	}

	/**
	 * Adds every attribute of src to dst, replacing attributes of dst with the same name.
	 */
	public static void copyAttributes(final Variable src, final Variable dst) {
		for (final Attribute attribute : src.getAttributes()) {
			dst.addAttribute(attribute);
		}
	}

	/**
	 * Returns the dimension with this name in the file that is being defined, adding it when it is
	 * not there yet, so a dimension shared by several variables is added once.
	 *
	 * @throws IllegalArgumentException when the dimension exists with another length
	 */
	public static Dimension getNewDimension(final NetcdfFileWriteable netcdfFile, final String name, final int length) {
		// Only the root group is searched, which fits the flat NetCDF-3 files this writer creates.
		// addDimension works only while the file is still in define mode.
		final Dimension existing = netcdfFile.getRootGroup().findDimension(name);
		if (existing == null) return netcdfFile.addDimension(name, length);
		// The same name with another length is an error rather than a second dimension.
		if (existing.getLength() != length) {
			throw new IllegalArgumentException("Dimension " + name + " already exists with length " + existing.getLength() + " instead of " + length);
		}
		return existing;
	}

	/**
	 * Reads all values of src and writes them into dst, a variable of the created file dest.
	 */
	public static void copyValues(final NetcdfFileWriteable dest, final Variable src, final Variable dst) throws Exception {
		// Checked before reading, so a missing destination costs no read.
		if (dst == null) throw new IllegalArgumentException("No destination variable for " + src.getFullName());
		// The whole variable is read into memory as one Array.
		final Array values = src.read();
		// Written from origin 0 over the full shape, so dst must have the same shape as src. dest
		// must already be out of define mode.
		dest.write(dst.getFullNameEscaped(), values);
	}
}

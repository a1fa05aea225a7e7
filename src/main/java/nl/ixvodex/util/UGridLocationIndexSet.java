package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.List;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

/**
 * Class for reading a UGRID compliant location index set from a NetCDF file.
 *
 */
public final class UGridLocationIndexSet {
	private final Variable locationIndexSetVariable;
	private final String meshTopologyVariableName;
	private final String staggerLocation;
	/**
	 * Stays null when the variable has no "coordinates" attribute; every user of this field checks
	 * for null first.
	 */
	private Coordinate2DVariableSet coordinateVariableSet = null;

	/**
	 * Constructs a new <code>UGridLocationIndexSet</code> object from the specified NetCDF file and
	 * NetCDF variable.
	 *
	 * @param netcdfFile The NetCDF file from which the location index set must be read.
	 * @param locationIndexSetVariable The location index set variable.
	 * @exception IllegalArgumentException Thrown if <code>netcdfFile==null</code> or <code>
	 *     locationIndexSetVariable==null</code>.
	 * @exception Exception Thrown if <code>locationIndexSetVariable</code> refers to an invalid
	 *     location index set.
	 */
	public UGridLocationIndexSet(NetcdfFile netcdfFile, Variable locationIndexSetVariable)
			throws Exception {
		if (netcdfFile == null) {
			throw new IllegalArgumentException("netcdfFile == null");
		}
		if (locationIndexSetVariable == null) {
			throw new IllegalArgumentException("locationIndexSetVariable == null");
		}

		// Validation runs before any field is set, so a variable without cf_role
		// "location_index_set" fails before the mesh or location attributes are read.
		validateLocationIndexSetVariable(netcdfFile, locationIndexSetVariable);
		this.locationIndexSetVariable = locationIndexSetVariable;
		meshTopologyVariableName = getMeshTopologyVariableName(netcdfFile, locationIndexSetVariable);
		staggerLocation = getStaggerLocation(netcdfFile, locationIndexSetVariable);
		// Must run last: it may throw for a bad "coordinates" attribute after the other attributes
		// have already been accepted.
		storeCoordinateVariables(netcdfFile, locationIndexSetVariable);
	}

	/**
	 * Validates the location index set variable.
	 *
	 * @param netcdfFile The netCDF file in which the location index set variable is stored.
	 * @param locationIndexSetVariable The location index set variable.
	 * @exception Exception Thrown if an error occurs.
	 */
	private static void validateLocationIndexSetVariable(
			NetcdfFile netcdfFile, Variable locationIndexSetVariable) throws Exception {
		String cfRoleString =
				NetcdfUtils.getAttributeStringValue(locationIndexSetVariable, "cf_role");
		// The match ignores case, so "Location_Index_Set" is accepted; a missing cf_role (null)
		// fails here too.
		if (!"location_index_set".equalsIgnoreCase(cfRoleString)) {
			throw new Exception(
					"Config.Error: Variable with name "
							+ locationIndexSetVariable.getFullName()
							+ " is not a valid location index set variable (it does not have attribute "
							+ "cf_role"
							+ " with value "
							+ "location_index_set"
							+ ") in NetCDF file "
							+ netcdfFile.getLocation());
		}
	}

	/**
	 * @param netcdfFile The netCDF file in which the location index set variable is stored.
	 * @param locationIndexSetVariable The location index set variable.
	 * @return The value of the <code>mesh</code> attribute of the specified location index set
	 *     variable in the specified NetCDF file.
	 * @exception Exception Thrown if the location index set variable does not have a valid value
	 *     for the <code>mesh</code> attribute.
	 */
	private static String getMeshTopologyVariableName(
			NetcdfFile netcdfFile, Variable locationIndexSetVariable) throws Exception {
		String meshAttributeString =
				NetcdfUtils.getAttributeStringValue(locationIndexSetVariable, "mesh");
		// Only a missing attribute is rejected. The name is not looked up in the file, so an
		// unknown mesh name passes.
		if (meshAttributeString == null) {
			throw new Exception(
					"Invalid NetCDF file: location index set variable "
							+ locationIndexSetVariable.getFullName()
							+ " does not have a valid value for attribute "
							+ "mesh"
							+ " in NetCDF file "
							+ netcdfFile.getLocation());
		}
		return meshAttributeString;
	}

	/**
	 * @param netcdfFile The netCDF file in which the location index set variable is stored.
	 * @param locationIndexSetVariable The location index set variable.
	 * @return The value of the <code>location</code> attribute of the specified location index set
	 *     variable in the specified NetCDF file.
	 * @exception Exception Thrown if the location index set does not have a valid value for the
	 *     <code>location</code> attribute.
	 */
	private static String getStaggerLocation(NetcdfFile netcdfFile, Variable locationIndexSetVariable)
			throws Exception {
		String locationAttributeString =
				NetcdfUtils.getAttributeStringValue(locationIndexSetVariable, "location");
		// Only the four UGRID stagger locations are accepted, ignoring case. A null attribute
		// matches none of them and throws. The original spelling is returned unchanged, so callers
		// may see "Node" rather than "node".
		if ("node".equalsIgnoreCase(locationAttributeString)
				|| "edge".equalsIgnoreCase(locationAttributeString)
				|| "face".equalsIgnoreCase(locationAttributeString)
				|| "volume".equalsIgnoreCase(locationAttributeString)) {
			return locationAttributeString;
		} else {
			throw new Exception(
					"Invalid NetCDF file: location index set variable "
							+ locationIndexSetVariable.getFullName()
							+ " does not have a valid value for attribute "
							+ "location"
							+ " in NetCDF file "
							+ netcdfFile.getLocation());
		}
	}

	/**
	 * Stores the coordinate variables of the specified location index set variable into this object.
	 *
	 * @param netcdfFile The NetCDF file in which the location index set variable is contained.
	 * @param locationIndexSetVariable The location index set variable.
	 * @exception Exception Thrown if the location index set variable is invalid.
	 */
	private void storeCoordinateVariables(NetcdfFile netcdfFile, Variable locationIndexSetVariable)
			throws Exception {
		String coordinateVariablesString =
				NetcdfUtils.getAttributeStringValue(locationIndexSetVariable, "coordinates");
		// No "coordinates" attribute means the set has no coordinates; this is allowed and leaves
		// coordinateVariableSet null.
		if (coordinateVariablesString == null) {
			return;
		}
		final String[] coordinateVariableNames = TextUtils.split(coordinateVariablesString, ' ');
		// Exactly two space-separated names are required, for example "x y". "lon lat z" gives 3
		// and is reported as 3D coordinates.
		if (coordinateVariableNames.length != 2) {
			throw new Exception(
					"Config.Error: Delft-FEWS only supports meshes with 2D coordinates. Attribute "
							+ "coordinates"
							+ "='"
							+ coordinateVariablesString
							+ "' of location index set variable "
							+ locationIndexSetVariable.getFullName()
							+ " contains "
							+ coordinateVariableNames.length
							+ "D coordinates in NetCDF file "
							+ netcdfFile.getLocation());
		}
		coordinateVariableSet = new Coordinate2DVariableSet(netcdfFile, coordinateVariableNames);
	}

	/**
	 * @return A list containing all variables in the NetCDF file that are part of the location index
	 *     set.
	 */
	public List<Variable> getAllVariables() {
		// The index set variable always comes first, followed by any coordinate variables.
		final ArrayList<Variable> allVariables = new ArrayList<Variable>();
		allVariables.add(locationIndexSetVariable);
		if (coordinateVariableSet != null) {
			allVariables.addAll(coordinateVariableSet.getAllVariables());
		}
		return allVariables;
	}

	/**
	 * Adds an identical copy of this location index set to a NetCDF file.
	 *
	 * @param netcdfFile A netCDF file to which the copy of this location index set must be added.
	 * @param newLocationIndexSetVariableName The name of the new location index set variable in the
	 *     specified NetCDF file.
	 * @param meshTopologyVariableName The name of the mesh topology variable in the specified NetCDF
	 *     file. This will be used for the value of the <code>mesh</code> attribute of the new
	 *     location index set variable.
	 */
	public void addCopyToNetcdfFile(
			NetcdfFileWriteable netcdfFile,
			String newLocationIndexSetVariableName,
			String meshTopologyVariableName) {
		// The new dimension is named "n" plus the new variable name, so "lis1" gives "nlis1", and
		// its length equals the source's first dimension. Only dimension 0 is used, so the source
		// is treated as one-dimensional.
		final Dimension newLocationSetIndexDimension =
				NetcdfUtils.getNewDimension(
						netcdfFile,
						"n" + newLocationIndexSetVariableName,
						locationIndexSetVariable.getDimension(0).getLength());
		final Variable newLocationIndexSetVariable =
				netcdfFile.addVariable(
						newLocationIndexSetVariableName,
						locationIndexSetVariable.getDataType(),
						new Dimension[] {newLocationSetIndexDimension});
		// The attributes are copied first and "mesh" is added afterwards so that it can replace
		// the copied mesh name. The same applies to "coordinates" below.
		NetcdfUtils.copyAttributes(locationIndexSetVariable, newLocationIndexSetVariable);
		newLocationIndexSetVariable.addAttribute(
				new Attribute("mesh", meshTopologyVariableName));
		if (coordinateVariableSet != null) {
			// The coordinate copies share the index set's new dimension, so each coordinate has
			// one value per index.
			final String newCoordinatesAttributeValue =
					coordinateVariableSet.addCopyToNetcdfFile(
							netcdfFile, newLocationIndexSetVariableName, newLocationSetIndexDimension);
			newLocationIndexSetVariable.addAttribute(
					new Attribute("coordinates", newCoordinatesAttributeValue));
		}
	}

	/**
	 * Copies all values of the variables of the location index set that are contained in this object
	 * to the variables of the location index set that are contained in <code>dest</code>.
	 * <br>
	 * The variables of the location index set that are contained in <code>dest</code> must have been
	 * given the values of their attributes and the definitions of their dimensions before this
	 * method is called.
	 *
	 * @param destNetcdfFile The NetCDF file for <code>dest</code>.
	 * @param dest A location index set whose variables must be given the same values as a location
	 *     index set contained in this object.
	 * @exception Exception Thrown if an error occurs.
	 */
	public void copyValues(NetcdfFileWriteable destNetcdfFile, UGridLocationIndexSet dest)
			throws Exception {
		// Only values are written here. dest must come from addCopyToNetcdfFile or a similar
		// layout, or the shapes will not match.
		NetcdfUtils.copyValues(
				destNetcdfFile, locationIndexSetVariable, dest.locationIndexSetVariable);
		if (coordinateVariableSet != null) {
			// If this set has coordinates, dest must have them too; otherwise a null is passed on.
			coordinateVariableSet.copyValues(destNetcdfFile, dest.coordinateVariableSet);
		}
	}

	/** @return The name of the mesh topology variable used by the location index set. */
	public String getMeshTopologyVariableName() {
		return meshTopologyVariableName;
	}

	/** @return The value of the "location" attribute of the location index set variable. */
	public String getStaggerLocation() {
		return staggerLocation;
	}

	/** @return The coordinate variable set of this location index set. */
	public Coordinate2DVariableSet getCoordinateVariableSet() {
		return coordinateVariableSet;
	}
}

package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

/**
 * Class for reading a UGRID compliant mesh from a NetCDF file.
 *
 */
public final class UGridMesh {
	/**
	 * The order here sets the order in getAllVariables and in the copy. Each attribute holds a
	 * space-separated list of exactly two coordinate variable names.
	 */
	private static final String[] COORDINATE_VARIABLES_ATTRIBUTE_NAMES =
			new String[] {"node_coordinates", "edge_coordinates", "face_coordinates", "volume_coordinates"};
	/**
	 * Each of these attributes names exactly one variable that must exist in the file.
	 */
	private static final String[] SINGLE_VARIABLE_ATTRIBUTE_NAMES =
			new String[] {
				"edge_node_connectivity",
				"face_node_connectivity",
				"face_edge_connectivity",
				"face_face_connectivity",
				"volume_node_connectivity",
				"volume_edge_connectivity",
				"volume_face_connectivity",
				"volume_volume_connectivity",
				"volume_shape_type"
			};

	private final Variable meshVariable;
	/**
	 * LinkedHashMap keeps attributes in array order, so copies and variable lists come out in a
	 * stable order.
	 */
	private final Map<String, Variable> singleVariableAttributesMap =
			new LinkedHashMap<String, Variable>();
	private final Map<String, Coordinate2DVariableSet> coordinateVariableAttributesMap =
			new LinkedHashMap<String, Coordinate2DVariableSet>();
	private Variable boundaryNodeConnectivityVariable = null;
	/**
	 * Null when the mesh has no boundary_node_connectivity; it is set together with
	 * boundaryNodeConnectivityVariable.
	 */
	private ArrayList<Variable> boundaryNodeConnectivityAncillaryVariables = null;

	/**
	 * Constructs a new <code>UGridMesh</code> object from the specified NetCDF file and NetCDF
	 * variable.
	 *
	 * @param netcdfFile The NetCDF file from which the mesh must be read.
	 * @param meshVariable The mesh variable.
	 * @exception IllegalArgumentException Thrown if <code>netcdfFile==null</code> or <code>
	 *     meshVariable ==null</code>.
	 * @exception Exception Thrown if <code>meshVariable</code> refers to an invalid mesh.
	 */
	public UGridMesh(NetcdfFile netcdfFile, Variable meshVariable) throws Exception {
		if (netcdfFile == null) {
			throw new IllegalArgumentException("netcdfFile == null");
		}
		if (meshVariable == null) {
			throw new IllegalArgumentException("meshVariable == null");
		}

		// Validation runs before anything is stored, so cf_role and topology_dimension are checked
		// before any referenced variable is looked up.
		validateMeshVariable(meshVariable, netcdfFile.getLocation());
		this.meshVariable = meshVariable;
		storeCoordinateVariables(netcdfFile, meshVariable);
		storeSingleVariables(netcdfFile, meshVariable);
		storeBoundaryNodeConnectivityVariable(netcdfFile, meshVariable);
	}

	/**
	 * Validates the mesh variable.
	 *
	 * @param meshVariable The mesh variable.
	 * @param netcdfFileName The name of the netCDF file in which the mesh variable is stored.
	 * @exception Exception Thrown if an error occurs.
	 */
	private static void validateMeshVariable(Variable meshVariable, String netcdfFileName)
			throws Exception {
		String cfRoleString = NetcdfUtils.getAttributeStringValue(meshVariable, "cf_role");
		// The match ignores case; a missing cf_role (null) also fails.
		if (!"mesh_topology".equalsIgnoreCase(cfRoleString)) {
			throw new Exception(
					"Config.Error: Variable with name "
							+ meshVariable.getFullName()
							+ " is not a valid mesh variable (it does not have attribute "
							+ "cf_role"
							+ " with value "
							+ "mesh_topology"
							+ ") in NetCDF file "
							+ netcdfFileName);
		} else {
			final int topologyDimension =
					NetcdfUtils.getAttributeIntegerValue(meshVariable, "topology_dimension");
			// Integer.MIN_VALUE is the helper's marker for a missing or unreadable value. Only its
			// presence is checked, not whether it is 1, 2 or 3.
			if (topologyDimension == Integer.MIN_VALUE) {
				throw new Exception(
						"Invalid NetCDF file: Mesh variable with name "
								+ meshVariable.getFullName()
								+ " has no valid value for attribute "
								+ "topology_dimension"
								+ " in NetCDF file "
								+ netcdfFileName);
			}
		}
	}

	/**
	 * Stores the coordinate variables of the specified mesh variable into this object.
	 *
	 * @param netcdfFile The NetCDF file in which the mesh variable is contained.
	 * @param meshVariable The mesh variable.
	 * @exception Exception Thrown if the coordinate variables of the mesh contain invalid
	 *     information.
	 */
	private void storeCoordinateVariables(NetcdfFile netcdfFile, Variable meshVariable)
			throws Exception {
		for (final String attributeName : COORDINATE_VARIABLES_ATTRIBUTE_NAMES) {
			storeCoordinateVariables(netcdfFile, meshVariable, attributeName);
		}
	}

	/**
	 * Reads the coordinate variables with the specified name for a mesh variable.
	 *
	 * @param netcdfFile The NetCDF file in which the variables are located.
	 * @param meshVariable The mesh variable.
	 * @param coordinatesAttributeName The name of the attribute for which the value must be read
	 *     from <code>meshVariable</code>.
	 * @exception Exception Thrown if an error occurred.
	 */
	private void storeCoordinateVariables(
			NetcdfFile netcdfFile, Variable meshVariable, String coordinatesAttributeName)
			throws Exception {
		// Get coordinate variable names
		String coordinateVariablesString =
				NetcdfUtils.getAttributeStringValue(meshVariable, coordinatesAttributeName);
		if (coordinateVariablesString == null) {
			return;
		}
		final String[] coordinateVariableNames = TextUtils.split(coordinateVariablesString, ' ');
		// Exactly two names are accepted, for example "mesh_node_x mesh_node_y". Three names are
		// reported as 3D.
		if (coordinateVariableNames.length != 2) {
			throw new Exception(
					"Config.Error: Delft-FEWS only supports meshes with 2D coordinates. Attribute "
							+ coordinatesAttributeName
							+ "='"
							+ coordinateVariablesString
							+ "' of mesh variable "
							+ meshVariable.getFullName()
							+ " contains "
							+ coordinateVariableNames.length
							+ "D coordinates in NetCDF file "
							+ netcdfFile.getLocation());
		}
		coordinateVariableAttributesMap.put(
				coordinatesAttributeName, new Coordinate2DVariableSet(netcdfFile, coordinateVariableNames));
	}

	/**
	 * Stores the non-coordinate variables of the specified mesh variable into this object.
	 *
	 * @param netcdfFile The NetCDF file in which the mesh variable is contained.
	 * @param meshVariable The mesh variable.
	 * @exception Exception Thrown if an error occurred.
	 */
	private void storeSingleVariables(NetcdfFile netcdfFile, Variable meshVariable) throws Exception {
		for (final String attributeName : SINGLE_VARIABLE_ATTRIBUTE_NAMES) {
			final String variableName = NetcdfUtils.getAttributeStringValue(meshVariable, attributeName);
			if (variableName != null) {
				// A name that exists as an attribute but is not found in the file is an error, not
				// something to skip.
				final Variable variable = netcdfFile.findVariable(variableName);
				if (variable == null) {
					throw new Exception(
							"Invalid NetCDF file: attribute "
									+ attributeName
									+ " of mesh variable "
									+ meshVariable.getFullName()
									+ " in NetCDF file "
									+ netcdfFile.getLocation()
									+ " refers to variable with name '"
									+ variableName
									+ "' but this variable was not found in the NetCDF file.");
				}
				singleVariableAttributesMap.put(attributeName, variable);
			}
		}
	}

	/**
	 * Stores the <code>boundary_node_connectivity</code> variable of the specified mesh variable
	 * into this object.
	 *
	 * @param netcdfFile The NetCDF file in which the mesh variable is contained.
	 * @param meshVariable The mesh variable.
	 * @exception Exception Thrown if an error occurred.
	 */
	private void storeBoundaryNodeConnectivityVariable(NetcdfFile netcdfFile, Variable meshVariable)
			throws Exception {
		final String boundaryNodeConnectivityVariableName =
				NetcdfUtils.getAttributeStringValue(meshVariable, "boundary_node_connectivity");
		if (boundaryNodeConnectivityVariableName == null) {
			return;
		}
		boundaryNodeConnectivityVariable = netcdfFile.findVariable(boundaryNodeConnectivityVariableName);
		if (boundaryNodeConnectivityVariable == null) {
			throw new Exception(
					"Invalid NetCDF file: attribute boundary_node_connectivity of variable "
							+ meshVariable.getFullName()
							+ " in NetCDF file "
							+ netcdfFile.getLocation()
							+ " refers to variable with name '"
							+ boundaryNodeConnectivityVariableName
							+ "' but this variable was not found in the NetCDF file.");
		}
		// The ancillary variables are kept in order; copyValues pairs source and dest by index, so
		// this order must match in both meshes.
		boundaryNodeConnectivityAncillaryVariables =
				NetcdfUtils.getAncillaryVariablesForVariable(netcdfFile, boundaryNodeConnectivityVariable);
	}

	/**
	 * @return A list containing all variables in the NetCDF file that are part of the mesh.
	 */
	public List<Variable> getAllVariables() {
		final List<Variable> allVariables = new ArrayList<Variable>();
		allVariables.add(meshVariable);
		for (Coordinate2DVariableSet coordinateVariableSet : coordinateVariableAttributesMap.values()) {
			allVariables.addAll(coordinateVariableSet.getAllVariables());
		}
		allVariables.addAll(singleVariableAttributesMap.values());
		if (boundaryNodeConnectivityVariable != null) {
			allVariables.add(boundaryNodeConnectivityVariable);
			if (boundaryNodeConnectivityAncillaryVariables != null) {
				allVariables.addAll(boundaryNodeConnectivityAncillaryVariables);
			}
		}
		return allVariables;
	}

	/**
	 * Adds an identical copy of this mesh to a NetCDF file.
	 *
	 * @param netcdfFile A netCDF file to which the copy of this mesh must be added.
	 * @param newMeshVariableName The name of the new mesh variable in the specified NetCDF file.
	 */
	public void addCopyToNetcdfFile(NetcdfFileWriteable netcdfFile, String newMeshVariableName) {
		// The mesh variable is scalar (no dimensions) and only carries the topology attributes.
		final Variable newMeshVariable =
				netcdfFile.addVariable(newMeshVariableName, meshVariable.getDataType(), new Dimension[0]);
		// Copying all attributes first carries over the old variable names. Each loop below then
		// overwrites the reference attribute with the new name.
		NetcdfUtils.copyAttributes(meshVariable, newMeshVariable);
		// Coordinate variables
		for (Map.Entry<String, Coordinate2DVariableSet> entry :
				coordinateVariableAttributesMap.entrySet()) {
			final String attributeName = entry.getKey();
			final Coordinate2DVariableSet coordinateVariableSet = entry.getValue();
			final String[] dimensionNames =
					UnstructuredGridGeometryUtils.getDimensionNamesForVariable(
							attributeName, newMeshVariableName);
			// Each coordinate location has a single dimension, and its length is the coordinate
			// count.
			assert dimensionNames.length == 1;
			final Dimension newNodeDimension =
					NetcdfUtils.getNewDimension(
							netcdfFile, dimensionNames[0], coordinateVariableSet.getCoordinateCount());
			final String newCoordinatesAttributeValue =
					coordinateVariableSet.addCopyToNetcdfFile(
							netcdfFile,
							UnstructuredGridGeometryUtils.getNameForVariable(
									attributeName, newMeshVariableName),
							newNodeDimension);
			newMeshVariable.addAttribute(new Attribute(attributeName, newCoordinatesAttributeValue));
		}
		// Single variables
		for (Map.Entry<String, Variable> entry : singleVariableAttributesMap.entrySet()) {
			final String attributeName = entry.getKey();
			final Variable variable = entry.getValue();
			final String[] dimensionNames =
					UnstructuredGridGeometryUtils.getDimensionNamesForVariable(
							attributeName, newMeshVariableName);
			final Dimension[] newDimensions = new Dimension[dimensionNames.length];
			// The new dimensions follow the source variable's dimensions by position, so both
			// lists must have the same order and rank.
			for (int n = 0; n < newDimensions.length; n++) {
				newDimensions[n] =
						NetcdfUtils.getNewDimension(
								netcdfFile, dimensionNames[n], variable.getDimension(n).getLength());
			}
			final String newVariableName =
					UnstructuredGridGeometryUtils.getNameForVariable(attributeName, newMeshVariableName);
			final Variable newVariable =
					netcdfFile.addVariable(newVariableName, variable.getDataType(), newDimensions);
			NetcdfUtils.copyAttributes(variable, newVariable);
			newMeshVariable.addAttribute(new Attribute(attributeName, newVariableName));
		}
		// boundary_node_connectivity
		if (boundaryNodeConnectivityVariable != null) {
			final String[] dimensionNames =
					UnstructuredGridGeometryUtils.getDimensionNamesForVariable(
							"boundary_node_connectivity", newMeshVariableName);
			// The boundary connectivity is 2D, boundaries by nodes per boundary; both lengths come
			// from the source variable.
			assert dimensionNames.length == 2;
			final Dimension newBoundaryDimension =
					NetcdfUtils.getNewDimension(
							netcdfFile,
							dimensionNames[0],
							boundaryNodeConnectivityVariable.getDimension(0).getLength());
			final Dimension newBoundaryNodesDimension =
					NetcdfUtils.getNewDimension(
							netcdfFile,
							dimensionNames[1],
							boundaryNodeConnectivityVariable.getDimension(1).getLength());
			final String newBoundaryNodeConnectivityVariableName =
					UnstructuredGridGeometryUtils.getNameForVariable(
							"boundary_node_connectivity", newMeshVariableName);
			final Variable newBoundaryNodeConnectivityVariable =
					netcdfFile.addVariable(
							newBoundaryNodeConnectivityVariableName,
							boundaryNodeConnectivityVariable.getDataType(),
							new Dimension[] {newBoundaryDimension, newBoundaryNodesDimension});
			NetcdfUtils.copyAttributes(
					boundaryNodeConnectivityVariable, newBoundaryNodeConnectivityVariable);
			newMeshVariable.addAttribute(
					new Attribute("boundary_node_connectivity", newBoundaryNodeConnectivityVariableName));
			// boundary_node_connectivity ancillary variables
			if (boundaryNodeConnectivityAncillaryVariables != null
					&& !boundaryNodeConnectivityAncillaryVariables.isEmpty()) {
				final ArrayList<String> newAncillaryVariableNames = new ArrayList<String>();
				for (int i = 0; i < boundaryNodeConnectivityAncillaryVariables.size(); i++) {
					final Variable ancillaryVariable = boundaryNodeConnectivityAncillaryVariables.get(i);
					final String newAncillaryVariableName =
							newBoundaryNodeConnectivityVariableName + "_ancillary_" + (i + 1);
					final Variable newAncillaryVariable =
							netcdfFile.addVariable(
									newAncillaryVariableName,
									ancillaryVariable.getDataType(),
									new Dimension[] {newBoundaryDimension});
					NetcdfUtils.copyAttributes(ancillaryVariable, newAncillaryVariable);
					newAncillaryVariableNames.add(newAncillaryVariableName);
				}
				newBoundaryNodeConnectivityVariable.addAttribute(
						new Attribute(
								"ancillary_variables",
								TextUtils.join(newAncillaryVariableNames, ' ')));
			}
		}
	}

	/**
	 * Copies all values of the variables of the mesh that are contained in this object to the
	 * variables of the mesh that are contained in <code>dest</code>.
	 * <br>
	 * The variables of the mesh that are contained in <code>dest</code> must have been given the
	 * values of their attributes and the definitions of their dimensions before this method is
	 * called.
	 *
	 * @param destNetcdfFile The NetCDF file for <code>dest</code>.
	 * @param dest A mesh whose variables must be given the same values as a mesh contained in this
	 *     object.
	 * @exception Exception Thrown if an error occurs.
	 */
	public void copyValues(NetcdfFileWriteable destNetcdfFile, UGridMesh dest) throws Exception {
		// Only values are copied; dest must already have matching variables and dimensions
		// defined, normally through addCopyToNetcdfFile.
		NetcdfUtils.copyValues(destNetcdfFile, meshVariable, dest.meshVariable);
		// Coordinate variables
		for (Map.Entry<String, Coordinate2DVariableSet> entry :
				coordinateVariableAttributesMap.entrySet()) {
			final String attributeName = entry.getKey();
			final Coordinate2DVariableSet coordinateVariableSet = entry.getValue();
			// The copies are paired by attribute name. If dest lacks an attribute that this mesh
			// has, get returns null.
			coordinateVariableSet.copyValues(
					destNetcdfFile, dest.coordinateVariableAttributesMap.get(attributeName));
		}
		// Single variables
		for (Map.Entry<String, Variable> entry : singleVariableAttributesMap.entrySet()) {
			final String attributeName = entry.getKey();
			final Variable variable = entry.getValue();
			NetcdfUtils.copyValues(
					destNetcdfFile, variable, dest.singleVariableAttributesMap.get(attributeName));
		}
		// boundary_node_connectivity variable
		if (boundaryNodeConnectivityVariable != null) {
			NetcdfUtils.copyValues(
					destNetcdfFile, boundaryNodeConnectivityVariable, dest.boundaryNodeConnectivityVariable);
			// boundary_node_connectivity ancillary variables
			if (boundaryNodeConnectivityAncillaryVariables != null
					&& !boundaryNodeConnectivityAncillaryVariables.isEmpty()) {
				// The pairing uses list position, so dest must have at least as many ancillary
				// variables in the same order.
				for (int i = 0; i < boundaryNodeConnectivityAncillaryVariables.size(); i++) {
					NetcdfUtils.copyValues(
							destNetcdfFile,
							boundaryNodeConnectivityAncillaryVariables.get(i),
							dest.boundaryNodeConnectivityAncillaryVariables.get(i));
				}
			}
		}
	}

	/**
	 * @param staggerLocation The stagger location of the coordinate variable set.
	 * @return The coordinate variable set for the specified stagger location.
	 */
	public Coordinate2DVariableSet getCoordinateVariableSet(String staggerLocation) {
		// The stagger location is turned into its coordinates attribute name. The result is null
		// when the mesh has no coordinates for that location.
		return coordinateVariableAttributesMap.get(
				UnstructuredGridGeometryUtils.getCoordinatesAttributeName(staggerLocation));
	}
}

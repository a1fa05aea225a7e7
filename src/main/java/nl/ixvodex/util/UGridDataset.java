package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Maps keep file order; a later variable with the same full name replaces an earlier one.
 */
public final class UGridDataset {
	private final Map<String, UGridMesh> meshes = new LinkedHashMap<String, UGridMesh>();
	private final Map<String, UGridLocationIndexSet> locationIndexSets = new LinkedHashMap<String, UGridLocationIndexSet>();

	// Build UGrid dataset from an open NetCDF file
	public UGridDataset(final NetcdfFile netcdfFile) throws Exception {
		if (netcdfFile == null) throw new IllegalArgumentException("netcdfFile == null");

		// See if we can find UGRID mesh topology and location index set variables
		final List<Variable> allVariables = netcdfFile.getVariables();
		for (final Variable variable : allVariables) {
			// Variables without a cf_role attribute are not part of the UGRID structure.
			final String cfRoleString = NetcdfUtils.getAttributeStringValue(variable, "cf_role");
			if (cfRoleString == null) continue;

			// Role names match regardless of case.
			if ("mesh_topology".equalsIgnoreCase(cfRoleString))
				meshes.put(
						variable.getFullName(),
						new UGridMesh(netcdfFile, variable));

			if ("location_index_set".equalsIgnoreCase(cfRoleString))
				locationIndexSets.put(
						variable.getFullName(),
						new UGridLocationIndexSet(netcdfFile, variable));
		}

		// Check that we found at least 1 mesh topology variable
		if (meshes.isEmpty())
			throw new Exception("Config.Error: NetCDF file " + netcdfFile.getLocation()
					+ " contains no valid UGRID mesh topology variables.");
	}

	/**
	 * Collects the variables of every mesh, then every index set, in file order; shared variables
	 * may appear more than once.
	 */
	public List<Variable> getAllVariables() {
		final List<Variable> allVariables = new ArrayList<Variable>();
		for (final UGridMesh mesh : meshes.values())
			allVariables.addAll(mesh.getAllVariables());

		for (final UGridLocationIndexSet locationIndexSet : locationIndexSets.values())
			allVariables.addAll(locationIndexSet.getAllVariables());
		return allVariables;
	}

	// Mesh by mesh variable name
	public UGridMesh getMesh(final String meshTopologyVariableName) {
		// Returns null when the name is not a mesh topology variable.
		return meshes.get(meshTopologyVariableName);
	}

	// Location index set by location index set variable name
	public UGridLocationIndexSet getLocationIndexSet(final String locationIndexSetVariableName) {
		// Returns null when the name is not a location index set variable.
		return locationIndexSets.get(locationIndexSetVariableName);
	}
}

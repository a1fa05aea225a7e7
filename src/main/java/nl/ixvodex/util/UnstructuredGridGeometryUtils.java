package nl.ixvodex.util;

import java.io.IOException;
import java.util.Locale;

/**
 * Names used when a UGRID mesh is copied into another NetCDF file, and helpers for reading its
 * cell outlines. All names are derived from the new mesh variable name, so the copies of two meshes
 * never share a dimension or variable, while the variables of one mesh share its dimensions as the
 * UGRID conventions describe (for example the face dimension of face coordinates and face
 * connectivity).
 */
public final class UnstructuredGridGeometryUtils {

	private UnstructuredGridGeometryUtils() {
	}

	/**
	 * Number of corners a cell really has: the bounds of every cell are as wide as those of the
	 * cell with the most corners, and the unused trailing entries hold the missing value (or NaN).
	 */
	public static int getCornerCount(final double[] xs, final double[] ys, final double xMissingValue, final double yMissingValue) throws IOException {
		// Checked first because the loop reads both arrays at the same position.
		if (xs.length != ys.length) throw new IOException("Invalid NetCDF file: x bounds and y bounds differ in length " + xs.length + " != " + ys.length);
		int res = xs.length;
		while (res > 0 && (isMissing(xs[res - 1], xMissingValue) || isMissing(ys[res - 1], yMissingValue))) res--;
		return res;
	}

	private static boolean isMissing(final double value, final double missingValue) {
		// NaN equals nothing, not even a NaN missing value, so it is tested apart.
		return Double.isNaN(value) || value == missingValue;
	}

	/**
	 * Names of the dimensions of the copy of the variable that the mesh attribute refers to, one per
	 * dimension of that variable, in the UGRID order (location first).
	 */
	public static String[] getDimensionNamesForVariable(final String ugridAttributeName, final String newMeshVariableName) {
		final String nodes = "n" + newMeshVariableName + "_node";
		final String edges = "n" + newMeshVariableName + "_edge";
		final String faces = "n" + newMeshVariableName + "_face";
		final String volumes = "n" + newMeshVariableName + "_volume";
		// Holds the two end nodes; used by both edge and boundary connectivity.
		final String two = "n" + newMeshVariableName + "_two";
		switch (ugridAttributeName) {
			case "node_coordinates":
				return new String[]{nodes};
			case "edge_coordinates":
				return new String[]{edges};
			case "face_coordinates":
				return new String[]{faces};
			case "volume_coordinates":
			case "volume_shape_type":
				return new String[]{volumes};
			case "edge_node_connectivity":
				return new String[]{edges, two};
			case "face_node_connectivity":
			case "face_edge_connectivity":
			case "face_face_connectivity":
				// a face has as many edges and neighbours as nodes
				return new String[]{faces, "nMax" + newMeshVariableName + "_face_nodes"};
			case "volume_node_connectivity":
				return new String[]{volumes, "nMax" + newMeshVariableName + "_volume_nodes"};
			case "volume_edge_connectivity":
				return new String[]{volumes, "nMax" + newMeshVariableName + "_volume_edges"};
			case "volume_face_connectivity":
			case "volume_volume_connectivity":
				return new String[]{volumes, "nMax" + newMeshVariableName + "_volume_faces"};
			case "boundary_node_connectivity":
				// Boundary edges get their own location dimension but share the "two" dimension
				// with edge_node_connectivity.
				return new String[]{"n" + newMeshVariableName + "_boundary", two};
			default:
				throw new IllegalArgumentException("Unknown UGRID mesh attribute " + ugridAttributeName);
		}
	}

	/**
	 * Name of the copy of the variable that the mesh attribute refers to. For the coordinates
	 * attributes this is the prefix of the x and y variable names, e.g. "mesh_node" for
	 * "mesh_node_x" and "mesh_node_y".
	 */
	public static String getNameForVariable(final String ugridAttributeName, final String newMeshVariableName) {
		if (ugridAttributeName.endsWith("_coordinates")) {
			// E.g. "face_coordinates" with mesh "mesh" gives "mesh_face". Other attributes keep
			// their full name, e.g. "mesh_face_node_connectivity".
			return newMeshVariableName + '_' + ugridAttributeName.substring(0, ugridAttributeName.length() - "_coordinates".length());
		}
		return newMeshVariableName + '_' + ugridAttributeName;
	}

	/**
	 * Returns the mesh attribute that names the coordinates of the stagger location ("node",
	 * "edge", "face" or "volume", in any case), or null for another location.
	 */
	public static String getCoordinatesAttributeName(final String staggerLocation) {
		// Locale.ROOT makes the lowercasing independent of the default locale, where "I" may not
		// lowercase to "i".
		final String location = staggerLocation.toLowerCase(Locale.ROOT);
		switch (location) {
			case "node":
			case "edge":
			case "face":
			case "volume":
				// The result is always lower case, e.g. "Face" gives "face_coordinates".
				return location + "_coordinates";
			default:
				// Returns null rather than throwing, unlike getDimensionNamesForVariable.
				return null;
		}
	}
}

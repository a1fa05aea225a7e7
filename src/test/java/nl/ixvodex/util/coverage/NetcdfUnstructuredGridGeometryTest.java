/*
 * Tests NetcdfUnstructuredGridGeometry on a small UGRID style mesh written to a netCDF-3 file. The
 * file is read from bytes three ways: as face polygons, as node points and as a location index
 * set. The set is then copied into a new file through NetcdfFileWriteable in two steps: variables
 * are added while the file is in define mode, and values are written after create. Reading the
 * copy back checks that the mesh geometry, its padded connectivity and the set's indices survive
 * the copy.
 */
package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import nl.ixvodex.util.geodatum.GeoDatum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

public class NetcdfUnstructuredGridGeometryTest {
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Takes attributes as name, value pairs, so the list must have even length, and each pair
	 * becomes a string attribute; an empty dimension string makes a scalar variable.
	 */
	private static Variable add(final NetcdfFileWriter writer, final String name, final DataType dataType, final String dimensions, final String... attributes) {
		final Variable variable = writer.addVariable(null, name, dataType, dimensions);
		for (int i = 0; i < attributes.length; i += 2) writer.addVariableAttribute(variable, new Attribute(attributes[i], attributes[i + 1]));
		return variable;
	}

	/**
	 * A mesh of a triangle (0,0) (10,0) (0,10) and a square (10,0) .. (20,10), with face bounds
	 * padded by the fill value, and a location index set that holds the square.
	 */
	private File createUgridFile() throws Exception {
		final File file = folder.newFile("ugrid.nc");
		// Dimensions, variables and attributes can only be added before create, and values can
		// only be written after it.
		final NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
		writer.addDimension(null, "nNodes", 6);
		writer.addDimension(null, "nFaces", 2);
		writer.addDimension(null, "nMaxFaceNodes", 4);
		writer.addDimension(null, "nLis", 1);
		// The mesh variable links the node coordinate, face coordinate and connectivity variables
		// by name through its attributes.
		final Variable mesh = add(writer, "mesh", DataType.INT, "", "cf_role", "mesh_topology",
				"node_coordinates", "node_x node_y", "face_coordinates", "face_x face_y", "face_node_connectivity", "face_nodes");
		writer.addVariableAttribute(mesh, new Attribute("topology_dimension", 2));
		final Variable nodeX = add(writer, "node_x", DataType.DOUBLE, "nNodes", "standard_name", "projection_x_coordinate");
		final Variable nodeY = add(writer, "node_y", DataType.DOUBLE, "nNodes", "standard_name", "projection_y_coordinate");
		final Variable faceX = add(writer, "face_x", DataType.DOUBLE, "nFaces", "standard_name", "projection_x_coordinate", "bounds", "face_x_bnd");
		final Variable faceY = add(writer, "face_y", DataType.DOUBLE, "nFaces", "standard_name", "projection_y_coordinate", "bounds", "face_y_bnd");
		final Variable faceXBounds = add(writer, "face_x_bnd", DataType.DOUBLE, "nFaces nMaxFaceNodes");
		final Variable faceYBounds = add(writer, "face_y_bnd", DataType.DOUBLE, "nFaces nMaxFaceNodes");
		// The fill value marks the unused fourth bound of the triangle in both bound variables.
		writer.addVariableAttribute(faceXBounds, new Attribute("_FillValue", -999.0));
		writer.addVariableAttribute(faceYBounds, new Attribute("_FillValue", -999.0));
		final Variable faceNodes = add(writer, "face_nodes", DataType.INT, "nFaces nMaxFaceNodes", "cf_role", "face_node_connectivity");
		// The set refers to the mesh and to its face location, and it has its own coordinate
		// variables.
		final Variable lis = add(writer, "lis", DataType.INT, "nLis", "cf_role", "location_index_set", "mesh", "mesh", "location", "face", "coordinates", "lis_x lis_y");
		final Variable lisX = add(writer, "lis_x", DataType.DOUBLE, "nLis", "standard_name", "projection_x_coordinate");
		final Variable lisY = add(writer, "lis_y", DataType.DOUBLE, "nLis", "standard_name", "projection_y_coordinate");
		writer.create();
		writer.write(nodeX, Array.factory(new double[]{0, 10, 20, 0, 10, 20}));
		writer.write(nodeY, Array.factory(new double[]{0, 0, 0, 10, 10, 10}));
		writer.write(faceX, Array.factory(new double[]{10 / 3d, 15}));
		writer.write(faceY, Array.factory(new double[]{10 / 3d, 5}));
		// The triangle has three corners, so its fourth bound is the fill value -999.
		writer.write(faceXBounds, Array.factory(new double[][]{{0, 10, 0, -999}, {10, 20, 20, 10}}));
		writer.write(faceYBounds, Array.factory(new double[][]{{0, 0, 10, -999}, {0, 0, 10, 10}}));
		// Node indices start at 0, and -1 pads the triangle's row to the four columns of
		// nMaxFaceNodes.
		writer.write(faceNodes, Array.factory(new int[][]{{0, 1, 3, -1}, {1, 2, 5, 4}}));
		// The set holds face index 1, the square, whose centre (15, 5) is written as the set's
		// coordinates.
		writer.write(lis, Array.factory(new int[]{1}));
		writer.write(lisX, Array.factory(new double[]{15}));
		writer.write(lisY, Array.factory(new double[]{5}));
		writer.close();
		return file;
	}

	@Test
	public void meshIsReadAndCopiedWithItsValues() throws Exception {
		final byte[] bytes = Files.readAllBytes(createUgridFile().toPath());
		// The location is passed as FACE here and as face further down, and both are read as the
		// faces.
		final NetcdfUnstructuredGridGeometry faces = new NetcdfUnstructuredGridGeometry(bytes, "mesh", "FACE", RD, "ugrid.nc");
		assertEquals(GeometryType.POLYGONS, faces.getType());
		assertEquals(RD, faces.getGeoDatum());
		// The triangle's area is 10 x 10 / 2 = 50, so the padded bound is not used as a corner;
		// the square's area is 100.
		assertEquals(50, faces.getArea(0), 1e-9);
		assertEquals(100, faces.getArea(1), 1e-9);
		assertEquals(15, faces.getX(1), 0);
		final NetcdfUnstructuredGridGeometry nodes = new NetcdfUnstructuredGridGeometry(bytes, "mesh", "node", RD, "ugrid.nc");
		assertEquals(GeometryType.POINTS, nodes.getType());
		assertEquals(20, nodes.getX(5), 0);
		// This constructor takes the set's variable name and no location.
		final NetcdfUnstructuredGridGeometry set = new NetcdfUnstructuredGridGeometry(bytes, "lis", RD, "ugrid.nc");
		assertEquals(1, set.size());

		final File copy = new File(folder.getRoot(), "copy.nc");
		final NetcdfFileWriteable dest = NetcdfFileWriteable.createNew(copy.getPath(), false);
		// This call must run before create, while dest is in define mode; writeValuesToNetcdfFile
		// must run after create.
		set.addCopyToNetcdfFile(dest, "mesh2", "lis2");
		dest.create();
		set.writeValuesToNetcdfFile(dest, "mesh2", "lis2");
		dest.close();

		final byte[] copyBytes = Files.readAllBytes(copy.toPath());
		final NetcdfUnstructuredGridGeometry copiedFaces = new NetcdfUnstructuredGridGeometry(copyBytes, "mesh2", "face", RD, "copy.nc");
		// The copy keeps both faces: face 1 still has area 100, and the connectivity checked below
		// holds both rows.
		assertEquals(100, copiedFaces.getArea(1), 1e-9);
		assertEquals(15, new NetcdfUnstructuredGridGeometry(copyBytes, "lis2", RD, "copy.nc").getX(0), 0);
		try (NetcdfFile file = NetcdfFile.open(copy.getPath())) {
			// The copied connectivity keeps its -1 padding and is stored in a variable named with
			// the mesh2 prefix.
			assertArrayEquals(new int[]{0, 1, 3, -1, 1, 2, 5, 4}, (int[]) file.findVariable("mesh2_face_node_connectivity").read().copyTo1DJavaArray());
			assertArrayEquals(new int[]{1}, (int[]) file.findVariable("lis2").read().copyTo1DJavaArray());
		}
	}
}

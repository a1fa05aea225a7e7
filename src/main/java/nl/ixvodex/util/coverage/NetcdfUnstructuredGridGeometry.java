package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.Coordinate2DVariableSet;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.UGridDataset;
import nl.ixvodex.util.UGridLocationIndexSet;
import nl.ixvodex.util.UGridMesh;
import nl.ixvodex.util.UnstructuredGridGeometryUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.apache.log4j.Logger;

import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;

/**
 * Geometry implementation that loads coordinates from a NetCDF UGRID file.
 */
public final class NetcdfUnstructuredGridGeometry implements Geometry
{
    private static final Logger log = Logger.getLogger(NetcdfUnstructuredGridGeometry.class);

    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(NetcdfUnstructuredGridGeometry.class);

    /**
     * In-memory copy of a UGRID NetCDF file.
     */
    private final byte[] netcdfFileBytes;

    /**
     * Formal name of the NetCDF file.
     */
    private final String netcdfFileName;

    /**
     * Mesh topology variable name. If this is null, locationIndexSetVariableName
     * must be the name of a location index set variable.
     */
    private String meshTopologyVariableName = null;

    /**
     * Stagger location from which to load the coordinates of the mesh.
     */
    private String staggerLocation = null;

    /**
     * If not null, the coordinates are defined on this location index set.
     * Description of what grid locations are included.
     */
    private String locationIndexSetVariableName = null;

    /**
     * GeoDatum to use if the coordinates are not latitude/longitude. May be null.
     */
    private final GeoDatum configuredGeoDatum;

    /**
     * Geometry object that is actually used, loaded from NetCDF file.
     */
    private Geometry wrappedGeometry = null;

    /**
     * Hash code depending on netcdfFileBytes, meshTopologyVariableName etc.
     */
    private int cachedHashCode = 0;

    /**
     * Constructor for a grid geometry loaded from a mesh.
     *
     * @param netcdfFileBytes          Byte array starting with a valid UGRID NetCDF file.
     * @param meshTopologyVariableName Mesh topology variable name.
     * @param staggerLocation          Stagger location to load grid coordinates from.
     * @param configuredGeoDatum       Geo datum used if the coordinates are not latitude/longitude, may be null.
     * @param netcdfFileName           Formal name for the file.
     */
    public NetcdfUnstructuredGridGeometry(
        byte[] netcdfFileBytes,
        String meshTopologyVariableName,
        String staggerLocation,
        GeoDatum configuredGeoDatum,
        String netcdfFileName)
    {
        if (netcdfFileBytes == null)
            throw new IllegalArgumentException("netcdfFileBytes == null");
        if (meshTopologyVariableName == null)
            throw new IllegalArgumentException("meshTopologyVariableName == null");
        if (staggerLocation == null)
            throw new IllegalArgumentException("staggerLocation == null");
        if (netcdfFileName == null)
            throw new IllegalArgumentException("netcdfFileName == null");

        // The array is stored by reference, not copied. Changing it afterwards would change later
        // parses and equals, but not a hash code that was already cached.
        this.netcdfFileBytes = netcdfFileBytes;
        this.meshTopologyVariableName = meshTopologyVariableName;
        this.staggerLocation = staggerLocation;
        this.configuredGeoDatum = configuredGeoDatum;
        this.netcdfFileName = netcdfFileName;
    }

    /**
     * Constructor for a grid geometry loaded from a location index set.
     *
     * @param netcdfFileBytes             Byte array starting with a valid UGRID NetCDF file.
     * @param locationIndexSetVariableName Name of the location index set to load the coordinates from.
     * @param configuredGeoDatum           Geo datum used if the coordinates are not latitude/longitude, may be null.
     * @param netcdfFileName               Formal name for the file.
     */
    public NetcdfUnstructuredGridGeometry(
        byte[] netcdfFileBytes,
        String locationIndexSetVariableName,
        GeoDatum configuredGeoDatum,
        String netcdfFileName)
    {
        if (netcdfFileBytes == null)
            throw new IllegalArgumentException("netcdfFileBytes == null");
        if (locationIndexSetVariableName == null)
            throw new IllegalArgumentException("locationIndexSetVariableName == null");
        if (netcdfFileName == null)
            throw new IllegalArgumentException("netcdfFileName == null");

        // Leaves meshTopologyVariableName and staggerLocation null. The rest of the class relies
        // on that to pick the location index set branch.
        this.netcdfFileBytes = netcdfFileBytes;
        this.locationIndexSetVariableName = locationIndexSetVariableName;
        this.configuredGeoDatum = configuredGeoDatum;
        this.netcdfFileName = netcdfFileName;
    }

    /**
     * Returns true if this instance is for a location index set variable, false if it is for a mesh.
     *
     * @return true if this instance is for a location index set variable, false if it is for a mesh.
     */
    public boolean hasLocationIndexSet()
    {
        // Decided by the constructor used; it never changes afterwards.
        return locationIndexSetVariableName != null;
    }

    /**
     * Returns the stagger location to load grid coordinates from.
     *
     * @return Stagger location.
     */
    public String getStaggerLocation()
    {
        // Null for an instance made from a location index set.
        return staggerLocation;
    }

    /**
     * Builds the geometry for a mesh instance. A missing mesh or missing coordinates for the
     * stagger location is reported as a "Config.Error" exception naming the file, mesh and
     * location. That exception reaches callers wrapped by loadGeometry.
     */
    private static Geometry createGeometry(
        UGridDataset dataset,
        String meshTopologyVariableName,
        String staggerLocation,
        GeoDatum configuredGeoDatum,
        String netcdfFileName)
        throws Exception
    {
        UGridMesh mesh = dataset.getMesh(meshTopologyVariableName);
        if (mesh == null)
        {
            throw new Exception(
                "Config.Error: NetCDF file " + netcdfFileName
                    + " does not contain valid mesh with name " + meshTopologyVariableName);
        }

        Coordinate2DVariableSet coordinate2DVariableSet = mesh.getCoordinateVariableSet(staggerLocation);
        if (coordinate2DVariableSet == null)
        {
            throw new Exception(
                "Config.Error: Mesh with name " + meshTopologyVariableName
                    + " does not contain valid coordinates for stagger location " + staggerLocation
                    + " in NetCDF file " + netcdfFileName);
        }

        return createGeometry(coordinate2DVariableSet, configuredGeoDatum);
    }

    /**
     * Turns a coordinate variable set into either a PointsGeometry or a PolygonsGeometry,
     * depending on how many bounds each coordinate has.
     */
    private static Geometry createGeometry(Coordinate2DVariableSet coordinate2DVariableSet, GeoDatum configuredGeoDatum)
        throws IOException
    {
        // Determine geo datum.
        GeoDatum geoDatum = coordinate2DVariableSet.isLatitudeLongitude()
            ? GeoDatum.WGS_1984
            : (configuredGeoDatum != null) ? configuredGeoDatum : GeoDatum.WGS_1984;

        // Coordinate values.
        double[] xCoordinates = coordinate2DVariableSet.getXCoordinates();
        double[] yCoordinates = coordinate2DVariableSet.getYCoordinates();
        // The x and y arrays must match in length, and the geometry must have at least one
        // coordinate.
        assert xCoordinates.length == yCoordinates.length
            && xCoordinates.length > 0; // Not empty.

        // Coordinate bounds.
        double[][] boundsXCoordinates = coordinate2DVariableSet.getBoundsXCoordinates();
        double[][] boundsYCoordinates = coordinate2DVariableSet.getBoundsYCoordinates();
        // Only the first row of the bounds is checked. Every row is treated as being as wide as
        // row 0, so maxBoundsPerCoordinate below also comes from row 0 alone.
        assert boundsXCoordinates == null || boundsYCoordinates == null
            || (boundsXCoordinates.length == xCoordinates.length
            && boundsYCoordinates.length == yCoordinates.length
            && boundsXCoordinates[0].length == boundsYCoordinates[0].length
            && boundsXCoordinates[0].length > 0); // Not empty.
        // Bounds count only when both the x and the y bounds exist. If either is null the value is
        // 0 and plain points are stored.
        int maxBoundsPerCoordinate = (boundsXCoordinates != null && boundsYCoordinates != null)
            ? boundsXCoordinates[0].length
            : 0;

        // Store in Geometry object.
        if (maxBoundsPerCoordinate <= 2)
        {
            return new PointsGeometry(
                geoDatum, xCoordinates, yCoordinates, 0.0);
        }
        else
        {
            // Create GeoMultiPoints.
            double boundsXMissingValue = coordinate2DVariableSet.getBoundsXMissingValue();
            double boundsYMissingValue = coordinate2DVariableSet.getBoundsYMissingValue();
            int polygonCount = xCoordinates.length;
            GeoMultiPoint[] polygons = new GeoMultiPoint[polygonCount];
            for (int polygonIndex = 0; polygonIndex < polygonCount; polygonIndex++)
            {
                double[] xs = boundsXCoordinates[polygonIndex];
                double[] ys = boundsYCoordinates[polygonIndex];
                // Every row is as wide as maxBoundsPerCoordinate. The corners a face actually uses
                // are therefore derived from the bounds missing values per row, not from the row
                // length.
                int cornerCount = UnstructuredGridGeometryUtils.getCornerCount(
                    xs, ys, boundsXMissingValue, boundsYMissingValue);
                polygons[polygonIndex] = GeoPointUtils.createGeoMultiPoint(
                    geoDatum, xs, ys, cornerCount);
            }

            // Also store the center points (centroids).
            GeoPoint[] centroids = GeoPointUtils.createPoints(geoDatum, xCoordinates, yCoordinates, null);

            // Create the geometry.
            return new PolygonsGeometry(polygons, centroids);
        }
    }

    /**
     * Builds the geometry for a location index set instance. The coordinates come from the set
     * itself, not from a mesh stagger location.
     */
    private static Geometry createGeometry(
        UGridDataset dataset,
        String locationIndexSetVariableName,
        GeoDatum configuredGeoDatum,
        String netcdfFileName)
        throws Exception
    {
        UGridLocationIndexSet locationIndexSet = dataset.getLocationIndexSet(locationIndexSetVariableName);
        if (locationIndexSet == null)
        {
            throw new Exception(
                "Config.Error: NetCDF file " + netcdfFileName
                    + " does not contain valid location index set with name " + locationIndexSetVariableName);
        }

        Coordinate2DVariableSet coordinate2DVariableSet = locationIndexSet.getCoordinateVariableSet();
        if (coordinate2DVariableSet != null)
            return createGeometry(coordinate2DVariableSet, configuredGeoDatum);

        // A location index set without its own coordinates cannot be turned into a geometry. This
        // unchecked exception is also wrapped by loadGeometry.
        throw new UnsupportedOperationException("Creating a grid geometry from a location index set variable without"
            + " coordinates in a UGRID NetCDF file not supported.");
    }

    /**
     * Parses the in-memory file on first use and keeps the result in wrappedGeometry. If parsing
     * fails, a RuntimeException is thrown and wrappedGeometry stays null, so the next call parses
     * again.
     */
    private void loadGeometry()
    {
        if (wrappedGeometry != null)
            return;

        // Load geometry from NetCDF file.
        try
        {
            // Open the NetCDF file.
            NetcdfFile netcdfFile = null;
            try
            {
                // Each parse opens a new in-memory view of netcdfFileBytes. Nothing is kept open
                // between calls.
                netcdfFile = NetcdfFile.openInMemory(netcdfFileName, netcdfFileBytes);
                UGridDataset dataset = new UGridDataset(netcdfFile);

                // Create geometry.
                if (meshTopologyVariableName != null)
                {
                    assert staggerLocation != null;
                    wrappedGeometry = createGeometry(dataset, meshTopologyVariableName, staggerLocation, configuredGeoDatum, netcdfFileName);
                }
                else
                {
                    assert locationIndexSetVariableName != null;
                    wrappedGeometry = createGeometry(dataset, locationIndexSetVariableName, configuredGeoDatum, netcdfFileName);
                }
            }

            // Close NetCDF file.
            finally
            {
                // A failing close is only logged. This way it cannot replace a geometry that was
                // already created, or an exception already thrown by parsing.
                if (netcdfFile != null)
                {
                    try
                    {
                        netcdfFile.close();
                    }
                    catch (Exception e)
                    {
                        log.error(
                            "Exception while trying to close in-memory UGRID NetCDF file " + netcdfFileName
                                + ". Message was " + e.getMessage(), e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The Geometry accessors declare no checked exceptions, so every failure, including a
            // Config.Error, reaches their callers as this unchecked exception.
            throw new RuntimeException(
                "Exception while parsing in-memory UGRID NetCDF file " + netcdfFileName
                    + ". Message was " + e.getMessage(), e);
        }

        assert wrappedGeometry != null;
    }

    /**
     * Adds a copy of the information about this UGRID mesh to the specified NetCDF file.
     * If this instance is for a location index set, the location index set definition
     * is copied as well.
     *
     * @param destNetcdfFile               NetCDF file to copy to.
     * @param newMeshTopologyVariableName  Mesh topology variable name for the destination geometry.
     * @param newLocationIndexSetVariableName Location index set variable name for the destination geometry.
     * @throws Exception If copying fails. The dest NetcdfFileWriteable will then probably be in an inconsistent state.
     */
    public void addCopyToNetcdfFile(
        NetcdfFileWriteable destNetcdfFile,
        String newMeshTopologyVariableName,
        String newLocationIndexSetVariableName)
        throws Exception
    {
        // Opens its own in-memory copy of the source file. It works whether or not loadGeometry
        // has run.
        try
        {
            // Open the in-memory source NetCDF file.
            NetcdfFile srcNetcdfFile = null;
            try
            {
                srcNetcdfFile = NetcdfFile.openInMemory(netcdfFileName, netcdfFileBytes);
                UGridDataset dataset = new UGridDataset(srcNetcdfFile);

                // Copy geometry variables.
                if (meshTopologyVariableName != null)
                {
                    // Copy mesh definition.
                    UGridMesh mesh = dataset.getMesh(meshTopologyVariableName);
                    if (mesh == null)
                    {
                        throw new Exception(
                            "Config.Error: NetCDF file " + netcdfFileName
                                + " does not contain valid mesh with name " + meshTopologyVariableName);
                    }

                    // For a mesh instance newLocationIndexSetVariableName is not used.
                    mesh.addCopyToNetcdfFile(destNetcdfFile, newMeshTopologyVariableName);
                    // No location index set geometry for this instance.
                }
                else
                {
                    // Copy location index set definition.
                    assert locationIndexSetVariableName != null;
                    UGridLocationIndexSet set = dataset.getLocationIndexSet(locationIndexSetVariableName);
                    if (set == null)
                    {
                        throw new Exception(
                            "Config.Error: NetCDF file " + netcdfFileName
                                + " does not contain valid location index set with name " + locationIndexSetVariableName);
                    }
                    // Here meshTopologyVariableName is null. The mesh is found through the name
                    // stored in the location index set.
                    UGridMesh mesh = dataset.getMesh(set.getMeshTopologyVariableName());
                    if (mesh == null)
                    {
                        throw new Exception(
                            "Config.Error: NetCDF file " + netcdfFileName
                                + " does not contain valid mesh with name " + set.getMeshTopologyVariableName());
                    }

                    // The mesh is written before the set. The set copy is given
                    // newMeshTopologyVariableName, so it refers to the mesh under its destination
                    // name.
                    mesh.addCopyToNetcdfFile(destNetcdfFile, newMeshTopologyVariableName);
                    set.addCopyToNetcdfFile(destNetcdfFile, newLocationIndexSetVariableName, newMeshTopologyVariableName);
                }
            }

            // Close the source NetCDF file.
            finally
            {
                if (srcNetcdfFile != null)
                {
                    try
                    {
                        srcNetcdfFile.close();
                    }
                    catch (Exception e)
                    {
                        log.error(
                            "Exception while trying to close in-memory UGRID NetCDF file " + netcdfFileName
                                + ". Message was " + e.getMessage(), e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including the Config.Error ones above, is rethrown with both file
            // locations in the message. The destination may be left partly written.
            throw new Exception(
                "Exception while copying UGRID mesh definition variables from NetCDF file " + netcdfFileName
                    + " to NetCDF file " + destNetcdfFile.getLocation() + ". Message was " + e.getMessage(), e);
        }
    }

    /**
     * Writes values from this UGRID mesh to an already initialized destination NetCDF file.
     *
     * @param destNetcdfFile               NetCDF file to copy to.
     * @param newMeshTopologyVariableName  Mesh topology variable name for the destination geometry.
     * @param newLocationIndexSetVariableName Location index set variable name for the destination geometry.
     * @throws Exception If copying fails. The dest NetcdfFileWriteable will then probably be in an inconsistent state.
     */
    public void writeValuesToNetcdfFile(
        NetcdfFileWriteable destNetcdfFile,
        String newMeshTopologyVariableName,
        String newLocationIndexSetVariableName)
        throws Exception
    {
        try
        {
            // Open the in-memory source NetCDF file.
            NetcdfFile srcNetcdfFile = null;
            try
            {
                srcNetcdfFile = NetcdfFile.openInMemory(netcdfFileName, netcdfFileBytes);
                UGridDataset srcDataset = new UGridDataset(srcNetcdfFile);
                // The destination must already hold the definitions under the new names, as
                // written by addCopyToNetcdfFile. Otherwise the lookups below throw
                // IllegalStateException, which is then wrapped.
                UGridDataset destDataset = new UGridDataset(destNetcdfFile);

                // Copy geometry values.
                if (meshTopologyVariableName != null)
                {
                    // Copy mesh values.
                    UGridMesh srcMesh = srcDataset.getMesh(meshTopologyVariableName);
                    if (srcMesh == null)
                    {
                        throw new Exception(
                            "Config.Error: NetCDF file " + netcdfFileName
                                + " does not contain valid mesh with name " + meshTopologyVariableName);
                    }
                    // The mesh branch copies values only for the mesh.
                    // newLocationIndexSetVariableName is not used here.
                    UGridMesh destMesh = destDataset.getMesh(newMeshTopologyVariableName);
                    if (destMesh == null)
                    {
                        throw new IllegalStateException(
                            "NetCDF file " + destNetcdfFile.getLocation()
                                + " does not contain valid mesh with name " + newMeshTopologyVariableName);
                    }

                    srcMesh.copyValues(destNetcdfFile, destMesh);
                    // No location index set geometry for this instance.
                }
                else
                {
                    assert locationIndexSetVariableName != null;
                    // Copy location index set values.
                    UGridLocationIndexSet srcSet = srcDataset.getLocationIndexSet(locationIndexSetVariableName);
                    if (srcSet == null)
                    {
                        throw new Exception(
                            "Config.Error: NetCDF file " + netcdfFileName
                                + " does not contain valid location index set with name " + locationIndexSetVariableName);
                    }
                    UGridLocationIndexSet destSet = destDataset.getLocationIndexSet(newLocationIndexSetVariableName);
                    if (destSet == null)
                    {
                        throw new IllegalStateException(
                            "NetCDF file " + destNetcdfFile.getLocation()
                                + " does not contain valid location index set with name " + newLocationIndexSetVariableName);
                    }


                    // Set values are copied first, then the values of the mesh the set refers to.
                    srcSet.copyValues(destNetcdfFile, destSet);

                    UGridMesh srcMesh = srcDataset.getMesh(srcSet.getMeshTopologyVariableName());
                    if (srcMesh == null)
                    {
                        throw new Exception(
                            "Config.Error: NetCDF file " + netcdfFileName
                                + " does not contain valid mesh with name " + srcSet.getMeshTopologyVariableName());
                    }
                    // The destination mesh is found through the name the destination set refers
                    // to, not through newMeshTopologyVariableName directly.
                    UGridMesh destMesh = destDataset.getMesh(destSet.getMeshTopologyVariableName());
                    if (destMesh == null)
                    {
                        throw new IllegalStateException(
                            "NetCDF file " + destNetcdfFile.getLocation()
                                + " does not contain valid mesh with name " + destSet.getMeshTopologyVariableName());
                    }
                    srcMesh.copyValues(destNetcdfFile, destMesh);
                }
            }

            // Close the source NetCDF file.
            finally
            {
                if (srcNetcdfFile != null)
                {
                    try
                    {
                        srcNetcdfFile.close();
                    }
                    catch (Exception e)
                    {
                        log.error(
                            "Exception while trying to close in-memory UGRID NetCDF file " + netcdfFileName
                                + ". Message was " + e.getMessage(), e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new Exception(
                "Exception while copying UGRID mesh definition values from NetCDF file " + netcdfFileName
                    + " to NetCDF file " + destNetcdfFile.getLocation() + ". Message was " + e.getMessage(), e);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeometryType getType()
    {
        // Every Geometry method below first makes sure the file has been parsed. Any of them can
        // therefore throw the RuntimeException from loadGeometry.
        loadGeometry();
        return wrappedGeometry.getType();
    }

    /**
     * @inheritDoc
     */
    @Override
    public int size()
    {
        loadGeometry();
        return wrappedGeometry.size();
    }

    /**
     * @inheritDoc
     */
    @Override
    public IndexMap getMask()
    {
        loadGeometry();
        return wrappedGeometry.getMask();
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeoPoint getPoint(int index)
    {
        loadGeometry();
        return wrappedGeometry.getPoint(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getX(int index)
    {
        loadGeometry();
        return wrappedGeometry.getX(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getY(int index)
    {
        loadGeometry();
        return wrappedGeometry.getY(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getZ(int index)
    {
        loadGeometry();
        return wrappedGeometry.getZ(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getBottomZ(int index)
    {
        loadGeometry();
        return wrappedGeometry.getBottomZ(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getTopZ(int index)
    {
        loadGeometry();
        return wrappedGeometry.getTopZ(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint buffer)
    {
        loadGeometry();
        return wrappedGeometry.getPolygon(index, buffer);
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint buffer)
    {
        loadGeometry();
        return wrappedGeometry.getRowSeparator(row, buffer);
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint buffer)
    {
        loadGeometry();
        return wrappedGeometry.getColumnSeparator(column, buffer);
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeoMultiPoint getLine(int index)
    {
        loadGeometry();
        return wrappedGeometry.getLine(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getArea(int index)
    {
        loadGeometry();
        return wrappedGeometry.getArea(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getChainage(int index)
    {
        loadGeometry();
        return wrappedGeometry.getChainage(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getLabel(int index)
    {
        loadGeometry();
        return wrappedGeometry.getLabel(index);
    }

    /**
     * @inheritDoc
     */
    @Override
    public int indexOfLabel(String label)
    {
        loadGeometry();
        return wrappedGeometry.indexOfLabel(label);
    }

    /**
     * @inheritDoc
     */
    @Override
    public int indexOfClosestPoint(GeoPoint geoPoint)
    {
        loadGeometry();
        return wrappedGeometry.indexOfClosestPoint(geoPoint);
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeoDatum getGeoDatum()
    {
        loadGeometry();
        return wrappedGeometry.getGeoDatum();
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeoPoint getNorthWest()
    {
        loadGeometry();
        return wrappedGeometry.getNorthWest();
    }

    /**
     * @inheritDoc
     */
    @Override
    public GeoPoint getSouthEast()
    {
        loadGeometry();
        return wrappedGeometry.getSouthEast();
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getCellWidth()
    {
        loadGeometry();
        return wrappedGeometry.getCellWidth();
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getCellHeight()
    {
        loadGeometry();
        return wrappedGeometry.getCellHeight();
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getColumnWidth(int columnIndex)
    {
        loadGeometry();
        return wrappedGeometry.getColumnWidth(columnIndex);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getRowHeight(int rowIndex)
    {
        loadGeometry();
        return wrappedGeometry.getRowHeight(rowIndex);
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getRows()
    {
        loadGeometry();
        return wrappedGeometry.getRows();
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getCols()
    {
        loadGeometry();
        return wrappedGeometry.getCols();
    }

    /**
     * @inheritDoc
     */
    @Override
    public int indexOfColRow(int col, int row)
    {
        loadGeometry();
        return wrappedGeometry.indexOfColRow(col, row);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getRow(double y)
    {
        loadGeometry();
        return wrappedGeometry.getRow(y);
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getCol(double x)
    {
        loadGeometry();
        return wrappedGeometry.getCol(x);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void marshal(DataOutput out) throws IOException
    {
        loadGeometry();
        wrappedGeometry.marshal(out);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean equals(Object o)
    {
        // Equality depends on the file contents and the three variable names. netcdfFileName and
        // configuredGeoDatum take no part, and the lazily loaded geometry is not compared.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetcdfUnstructuredGridGeometry that = (NetcdfUnstructuredGridGeometry) o;

        // Compares the whole byte array, so the cost grows with the file size.
        if (!Arrays.equals(netcdfFileBytes, that.netcdfFileBytes)) return false;
        if (!ObjectUtils.equals(meshTopologyVariableName, that.meshTopologyVariableName)) return false;
        if (!ObjectUtils.equals(staggerLocation, that.staggerLocation)) return false;
        return ObjectUtils.equals(locationIndexSetVariableName, that.locationIndexSetVariableName);
    }

    /**
     * @inheritDoc
     */
    @Override
    public int hashCode()
    {
        // The hash of the whole byte array is cached after the first call. A value of 0 means "not
        // yet computed", so a hash that really is 0 is recomputed on every call.
        int h = cachedHashCode;
        if (h != 0)
            return h;

        // Uses the same fields as equals, so equal instances always get equal hash codes.
        h = Arrays.hashCode(netcdfFileBytes);
        h = 31 * h + (meshTopologyVariableName != null ? meshTopologyVariableName.hashCode() : 0);
        h = 31 * h + (staggerLocation != null ? staggerLocation.hashCode() : 0);
        h = 31 * h + (locationIndexSetVariableName != null ? locationIndexSetVariableName.hashCode() : 0);
        cachedHashCode = h;
        return h;
    }

    /**
     * @inheritDoc
     */
    @Override
    public long getMemorySize()
    {
        // wrappedGeometry is filled only on first access, so the reported size grows once the
        // geometry has been loaded.
        long res = SHALLOW_MEMORY_SIZE;
        res += MemorySizeUtils.sizeOf(netcdfFileBytes);
        res += MemorySizeUtils.sizeOf(netcdfFileName);
        res += MemorySizeUtils.sizeOf(meshTopologyVariableName);
        res += MemorySizeUtils.sizeOf(staggerLocation);
        res += MemorySizeUtils.sizeOf(locationIndexSetVariableName);
        res += MemorySizeUtils.sizeOf(configuredGeoDatum);
        res += MemorySizeUtils.sizeOf(wrappedGeometry);
        return res;
    }
}

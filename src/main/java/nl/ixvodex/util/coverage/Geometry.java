package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * Topology and geometry available for a Grid or a GridArray
 */
public interface Geometry extends MemorySizeProvider {
    /**
     * Shared zero-length array, so callers can avoid allocating a new empty array each time.
     */
    Geometry[] EMPTY_ARRAY = new Geometry[0];

    GeometryType getType();

    /**
     * Returns the number of discrete values along the dimension of the geometry defined in this container
     *
     * @return the number of discrete values along the dimension
     */
    int size();

    /**
     * Returns a mask specifying which cells in the grid have valid values.
     * IMPORTANT: if the value == null then all cells in the grid have a valid value.
     *
     * @return valid (non-NaN) coordinates as an IndexMap, or null
     */
    IndexMap getMask();

    /**
     * Returns a GeoPoint at the given index.  If index is out of range null is returned.
     *
     * @deprecated use {@link #getX(int)} instead
     */
    @Deprecated
    GeoPoint getPoint(int index);

    double getX(int index);

    double getY(int index);

    /**
     * Returns z value in index'th point
     *
     * @param index point index
     * @return z value
     */
    double getZ(int index);

    /**
     * Return bottom zlevel of index'th point
     *
     * @param index point index
     * @return bottom zlevel
     */
    double getBottomZ(int index);

    /**
     * Return top zlevel of index'th point
     *
     * @param index point index
     * @return top zlevel
     */
    double getTopZ(int index);

    /**
     * The result may be the passed reuse object itself, so callers must copy it before the next
     * call reuses it.
     */
    GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint reuse);

    /**
     * As with getPolygon, the returned line may be the reuse object and is overwritten by the next
     * call.
     */
    GeoMultiPoint getRowSeparator(int rowIndex, EditableGeoMultiPoint reuse);

    /**
     * Columns have separators from 0 to getCols() inclusive, one more than there are columns.
     */
    GeoMultiPoint getColumnSeparator(int colIndex, EditableGeoMultiPoint reuse);

    GeoMultiPoint getLine(int lineIndex);

    double getArea(int areaIndex);

    double getChainage(int index);

    /**
     * Returns a textual description of the point (typically used for components in a profile).
     * In case no labels are available then null is returned.
     *
     * @param index position in the container to retrieve the label for
     * @return the textual label, or null
     */
    String getLabel(int index);

    int indexOfLabel(String label);

    int indexOfClosestPoint(GeoPoint pos);

    GeoDatum getGeoDatum();

    GeoPoint getNorthWest();

    GeoPoint getSouthEast();

    double getCellWidth();

    double getCellHeight();

    double getColumnWidth(int colIndex);

    double getRowHeight(int rowIndex);

    int getRows();

    int getCols();

    /**
     * Maps a column and row pair to the flat point index used by getX, getY and the other
     * index-based methods.
     */
    int indexOfColRow(int col, int row);

    /**
     * Returns a fractional row position, so callers can round or interpolate as needed.
     */
    double getRow(double y);

    double getCol(double x);

    /**
     * The written form must be readable by the unmarshaller returned from
     * getType().getUnmarshaller().
     */
    void marshal(DataOutput out) throws IOException;
}

/*
 * Builds an IndexMap that spreads each destination polygon over the scattered source points
 * nearest to it, and remembers the results. create samples each dst polygon with the cell centres
 * of a fine covering grid (through getPointCloud, createPointCloud and toCoveringRegularGrid). It
 * then finds the nearest src point for each sample with a ScatteredPointSearcher and turns the
 * per-source sample counts into weights. Two static caches are shared by all callers: one holds
 * finished maps keyed by src, dst and datum, the other holds sample clouds keyed by immutable
 * polygon and datum.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

public final class ThiessenIndexMapFactory {
    /**
     * Holds finished maps keyed by the (src, dst, datum) triple; create looks here before doing
     * any work and stores each new map with its memory size as its cost.
     */
    public static final Cache<TripleKey<Geometry, Geometry, GeoDatum>, IndexMap> CACHE = new Cache<TripleKey<Geometry, Geometry, GeoDatum>, IndexMap>();
    /**
     * Holds sample coordinates per immutable polygon and datum, filled by getPointCloud; editable
     * polygons are never put here.
     */
    public static final Cache<CompoundKey<GeoMultiPoint, GeoDatum>, Box<double[], double[]>> POINT_CLOUD_CACHE = new Cache<CompoundKey<GeoMultiPoint, GeoDatum>, Box<double[], double[]>>();

    private ThiessenIndexMapFactory() {}

    /**
     * Throws IllegalArgumentException for a null argument, a regular-grid src or a dst without
     * polygons. For one dst index the weights sum to 1 whenever its polygon yields any sample; a
     * dst polygon with no samples gets no entries at all.
     */
    public static IndexMap create(Geometry src, Geometry dst, GeoDatum distanceGeoDatum) {

        // Check input
        if (src == null) throw new IllegalArgumentException("src == null");
        if (dst == null) throw new IllegalArgumentException("dst == null");
        if (distanceGeoDatum == null) throw new IllegalArgumentException("distanceGeoDatum == null");
        if (src.getType().isRegularGrid())
            throw new IllegalArgumentException("src.getType().isRegularGrid(), use the AreaIndexMapFactory instead");
        if (!dst.getType().hasPolygons()) throw new IllegalArgumentException("!dst.getType().hasPolygons()");

        // Check if instance was already created
        TripleKey<Geometry, Geometry, GeoDatum> key = new TripleKey<>(src, dst, distanceGeoDatum);
        IndexMap res = CACHE.get(key);
        if (res != null) return res;

        // Prepare search of src points
        ScatteredPointSearcher pointSearcher = new ScatteredPointSearcher(src, distanceGeoDatum);

        // Create Thiessen IndexMap from src to dst.
        // Start by dividing each dst polygon in sub-areas and find closest src points
        EditableGeoMultiPoint buffer = new EditableGeoMultiPoint(10);
        int[] srcCounts = new int[src.size()];
        int[] indexBuffer = new int[1];
        double[] distanceBuffer = new double[1];
        // Each (src, dst) pair appears at most once, so src.size() * dst.size() bounds the number
        // of entries; k tracks the filled length and the arrays are trimmed to it afterwards.
        int[] srcIndices = new int[src.size() * dst.size()];
        int[] dstIndices = new int[src.size() * dst.size()];
        double[] weights = new double[src.size() * dst.size()];
        int k = 0;
        for (int i = 0, n = dst.size(); i < n; i++) {
            Box<double[], double[]> pointCloud = getPointCloud(dst.getPolygon(i, buffer), distanceGeoDatum);
            double[] xs = pointCloud.getObject0();
            double[] ys = pointCloud.getObject1();
            assert xs.length <= 2000;
            assert xs.length == ys.length;
            // Counts are reset for each dst polygon; srcCounts[j] ends up as the number of samples
            // whose nearest src point is j.
            Arrays.fill(srcCounts, 0);
            for (int j = 0; j < xs.length; j++) {
                // Asks for one closest src point; its index is written to indexBuffer[0] and
                // counted.
                int findPointCount = pointSearcher.findClosestPoints(xs[j], ys[j], 0, 1,
                        1, 0, Double.POSITIVE_INFINITY, 1,
                        null, -1, indexBuffer, distanceBuffer);
                assert findPointCount == 1;
                srcCounts[indexBuffer[0]]++;
            }

            // Add src indices and compute weights
            double totalCount = IntArrayUtils.sum(srcCounts);
            for (int j = 0; j < srcCounts.length; j++) {
                int srcCount = srcCounts[j];
                if (srcCount == 0) continue;
                srcIndices[k] = j;
                dstIndices[k] = i;
                // Example: 1000 samples, with 600 nearest to src 3 and 400 nearest to src 7, give
                // weights 0.6 and 0.4 for this dst index.
                weights[k] = srcCount / totalCount;
                k++;
            }
        }
        res = new IndexMap(
                IntArrayUtils.resize(srcIndices, k),
                IntArrayUtils.resize(dstIndices, k),
                DoubleArrayUtils.resize(weights, k)
        );

        // Cache and return
        return CACHE.cache(key, res, res.getMemorySize());
    }

    /**
     * Returns the sample cloud for a polygon, or a pair of empty arrays when the polygon is empty.
     */
    private static Box<double[], double[]> getPointCloud(GeoMultiPoint polygon, GeoDatum distanceGeoDatum) {

        // Special case
        if (polygon.isEmpty()) return new Box<>(DoubleArrayUtils.EMPTY_ARRAY, DoubleArrayUtils.EMPTY_ARRAY);

        // Check whether this polygon is mutable
        if (polygon.getClass() == EditableGeoMultiPoint.class) return createPointCloud(polygon, distanceGeoDatum);

        // Immutable case. Check if result was already computed
        CompoundKey<GeoMultiPoint, GeoDatum> key = new CompoundKey<>(polygon, distanceGeoDatum);
        Box<double[], double[]> res = POINT_CLOUD_CACHE.get(key);
        if (res != null) return res;

        // Compute and return result
        res = createPointCloud(polygon, distanceGeoDatum);
        // The cost given to the cache is the combined size of the two coordinate arrays.
        POINT_CLOUD_CACHE.cache(key, res, MemorySizeUtils.sizeOf(res.getObject0()) + MemorySizeUtils.sizeOf(res.getObject1()));
        return res;
    }

    /**
     * Converts the polygon into the distance datum so the samples share the datum the searcher
     * measures in. It then keeps the centre of each covering-grid cell that the area index map
     * relates to the polygon, one entry per unique grid index.
     */
    private static Box<double[], double[]> createPointCloud(GeoMultiPoint polygon, GeoDatum distanceGeoDatum) {

        // Create a regular grid that fully covers the polygon, with cells
        // of 1/1000 of the polygon area
        GeoMultiPoint convertedPolygon = polygon.convert(distanceGeoDatum);
        RegularGridGeometry coveringGrid = toCoveringRegularGrid(convertedPolygon);

        // Intersect this covering grid with our polygon.
        IndexMap indexMap = AreaIndexMapFactory.create(coveringGrid, new PolygonGeometry(convertedPolygon), AreaIndexMapFactory.Type.SUM);
        int count = indexMap.getUniqueSrcIndicesCount();
        double[] xs = new double[count];
        double[] ys = new double[count];
        for (int i = 0; i < count; i++) {
            int index = indexMap.getUniqueSrcIndex(i);
            xs[i] = coveringGrid.getX(index);
            ys[i] = coveringGrid.getY(index);
        }
        return new Box<>(xs, ys);
    }

    private static RegularGridGeometry toCoveringRegularGrid(GeoMultiPoint polygon) {

        // Compute quadratic cell size
        double cellArea = GeoPointUtils.getArea(polygon) / 1000;
        double cellSize = Math.sqrt(cellArea);

        // Determine columns and rows and offset against grid
        double maxX = polygon.getMaxX();
        double minY = polygon.getMinY();
        double maxY = polygon.getMaxY();
        double minX = polygon.getMinX();
        // Rounding up makes the grid span at least the full bounding box in both directions.
        int cols = MathUtils.ceil((maxX - minX) / cellSize);
        int rows = MathUtils.ceil((maxY - minY) / cellSize);

        // Create regular grid
        GeoDatum geoDatum = polygon.getGeoDatum();
        // The first cell centre lies half a cell inside the top-left corner (minX, maxY).
        GeoPoint firstCellCenter = geoDatum.createXYZ(minX + cellSize / 2, maxY - cellSize / 2, 0);
        return RegularGridGeometry.create(geoDatum, firstCellCenter, cellSize, cellSize, rows, cols);
    }

}

/*
 * Builds an IndexMap that links each dst point to nearby src points with inverse-distance weights.
 * Results are cached under every input parameter. For each dst point, the coordinates are
 * converted to the distance datum when needed. A ScatteredPointSearcher then finds up to support
 * plus backup points, either once or once per quadrant, and addEntriesForQuadrant writes one
 * weighted entry per hit. When backups are requested, each entry is chained to the entry to use
 * next. Dst points with no hit get a single -1 entry, the arrays are trimmed, and the map is
 * normalized before it is cached.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.ArrayKey;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.Quadrant;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;

public final class InverseDistanceIndexMapFactory {

    /**
     * Shared across all calls and keyed on all eleven parameters, so changing any one of them
     * builds a new map.
     */
    public static final Cache<ArrayKey<Object>, IndexMap> CACHE = new Cache<>();

    private InverseDistanceIndexMapFactory() {
    }

    public static IndexMap create(final Geometry src, final Geometry dst, final int supportPointCount, final int backupPointCount, final boolean perQuadrant, final double searchRadiusInMeters, final GeoDatum distanceGeoDatum, final double distancePower, final double xMultiplier, final double yMultiplier, final double zMultiplier) {
        // Verify input
        if (src == null) throw new IllegalArgumentException("src == null");
        if (dst == null) throw new IllegalArgumentException("dst == null");
        if (supportPointCount < 1) throw new IllegalArgumentException("supportPointCount < 1");
        if (supportPointCount > src.size())
            throw new IllegalArgumentException("supportPointCount > srcGeometry.getCellCount()");
        if (searchRadiusInMeters <= 0) throw new IllegalArgumentException("searchRadiusInMeters <= 0");
        if (distancePower <= 0) throw new IllegalArgumentException("distancePower <= 0");

        // Look for result in cache
        ArrayKey<Object> key = ArrayKey.asKey(src, dst, supportPointCount, backupPointCount, perQuadrant, searchRadiusInMeters, distanceGeoDatum, distancePower, xMultiplier, yMultiplier, zMultiplier);
        IndexMap res = CACHE.get(key);
        if (res != null) return res;

        // Construct ScatteredPointSearcher
        ScatteredPointSearcher scatteredPointSearcher = new ScatteredPointSearcher(src, distanceGeoDatum);
        // When the searcher is empty, every dst point maps to -1. This result is returned without
        // being put in CACHE.
        if (scatteredPointSearcher.isEmpty()) {
            int[] srcIndices = new int[dst.size()];
            Arrays.fill(srcIndices, -1);
            return new IndexMap(srcIndices);
        }

        EditableGeoPoint distancePoint;
        EditableGeoPoint dstPoint;
        GeoDatum dstGeoDatum = dst.getGeoDatum();
        // Datums are compared by reference. When they match, no conversion points are made.
        // Otherwise two editable points are created once here and reused for every dst point, so
        // no point is allocated per dst point.
        if (distanceGeoDatum == dstGeoDatum) {
            distancePoint = null;
            dstPoint = null;
        } else {
            distancePoint = distanceGeoDatum.createEditablePoint();
            dstPoint = dstGeoDatum.createEditablePoint();
        }

        // Preallocate/allocate
        int totalPointCount = supportPointCount + backupPointCount;
        // This is the upper bound of entries when each search returns at most totalPointCount
        // hits. For example, support 4, backup 2, 100 dst points and perQuadrant give 6 × 100 × 4
        // = 2400.
        int capacity = totalPointCount * dst.size();
        if (perQuadrant) capacity *= 4;
        int[] srcIndices = new int[capacity];
        int[] dstIndices = new int[capacity];
        double[] weights = new double[capacity];
        int[] backupEntryIndices = backupPointCount == 0 ? null : new int[capacity];

        // Allocate buffers for ScatteredPointSearcher
        int[] indexBuffer = new int[totalPointCount];
        double[] distanceBuffer = new double[totalPointCount];

        // Calculate index map entries
        double veryCloseDistance = scatteredPointSearcher.getTolerance();
        // Without quadrants, a single null quadrant makes the search loop run once over all
        // directions.
        Quadrant[] quadrants = perQuadrant ? Quadrant.values() : new Quadrant[]{null};
        boolean hasZMultiplier = zMultiplier != 0;

        int j = 0;
        for (int i = 0, n = dst.size(); i < n; i++) {

            // Get current destination point
            double x = dst.getX(i);
            double y = dst.getY(i);
            // z is read only when it affects the distance, and otherwise stays 0.
            double z = hasZMultiplier ? dst.getZ(i) : 0.;
            if (distanceGeoDatum != dstGeoDatum) {
                dstPoint.setXYZ(x, y, z);
                distancePoint.copyFrom(dstPoint);
                x = distancePoint.getX();
                y = distancePoint.getY();
                z = distancePoint.getZ();
            }

            // For each quadrant combination search closest points
            int firstEntryIndex = j;
            for (Quadrant quadrant : quadrants) {

                // Find closest points
                int count = scatteredPointSearcher.findClosestPoints(x, y, z, xMultiplier, yMultiplier, zMultiplier, searchRadiusInMeters, totalPointCount, quadrant, -1, indexBuffer, distanceBuffer);

                // Resize buffers if needed
                if (count > indexBuffer.length) {
                    // When the searcher reports more hits than the buffers hold, the buffers are
                    // grown to that count and the search is repeated so that every hit is written.
                    indexBuffer = new int[count];
                    distanceBuffer = new double[count];
                    count = scatteredPointSearcher.findClosestPoints(x, y, z, xMultiplier, yMultiplier, zMultiplier, searchRadiusInMeters, totalPointCount, quadrant, -1, indexBuffer, distanceBuffer);
                }

                // Add entries to index map
                addEntriesForQuadrant(supportPointCount, backupPointCount, distancePower, veryCloseDistance, indexBuffer, distanceBuffer, count, srcIndices, dstIndices, weights, backupEntryIndices, j, i);

                // Position at first free entry
                j += count;
            }

            // If no entry added yet, add one for empty value
            if (j <= firstEntryIndex) {
                // This placeholder keeps every dst index present in the map. Its weight keeps the
                // array default of 0, and it has no backup.
                srcIndices[j] = -1;
                dstIndices[j] = i;
                if (backupEntryIndices != null) backupEntryIndices[j] = -1;
                j++;
            }
        }

        // Resize to final size
        if (j != srcIndices.length) {
            srcIndices = IntArrayUtils.resize(srcIndices, j);
            dstIndices = IntArrayUtils.resize(dstIndices, j);
            weights = DoubleArrayUtils.resize(weights, j);
            if (backupEntryIndices != null) backupEntryIndices = IntArrayUtils.resize(backupEntryIndices, j);
        }

        // Construct normalized final index map
        res = new IndexMap(srcIndices, dstIndices, weights, backupEntryIndices).getNormalized();
        return CACHE.cache(key, res, res.getMemorySize());
    }

    /**
     * Writes count entries starting at firstEntryIndex, one per hit, all with the same dst index.
     * The weight is 1 / |distance^distancePower|. firstEntryIndex is the start of this quadrant's
     * block, so backup chains never cross quadrants.
     */
    private static void addEntriesForQuadrant(final int supportPointCount, final int backupPointCount, final double distancePower, final double veryCloseDistance, final int[] indexBuffer, final double[] distanceBuffer, final int count, final int[] srcIndices, final int[] dstIndices, final double[] weights, final int[] backupEntryIndices, final int firstEntryIndex, final int dstIndex) {
        for (int i = 0, j = firstEntryIndex; i < count; i++, j++) {
            srcIndices[j] = indexBuffer[i];
            dstIndices[j] = dstIndex;
            // The searcher tolerance is a lower limit on distance, which keeps the divisor away
            // from zero for points at or very near the dst point.
            double distance = Math.max(distanceBuffer[i], veryCloseDistance);
            weights[j] = 1. / Math.abs(MathUtils.pow(distance, distancePower));
            if (backupPointCount != 0) {
                backupEntryIndices[j] = getBackupEntryIndex(count, supportPointCount, firstEntryIndex, j);
            }
        }
    }

    /**
     * Works within one quadrant block. The first supportPointCount entries all point to the first
     * entry after them. Each later entry points to the next one, and the last points to -1. When
     * the block has no more entries than supportPointCount, there are no backups. For example,
     * with first = 10, support = 2 and found = 4, entries 10 and 11 point to 12, entry 12 points
     * to 13, and entry 13 points to -1.
     */
    private static int getBackupEntryIndex(int foundLocations, int supportPointCount, int firstEntryIndex, int currentEntryIndex) {
        if (foundLocations <= supportPointCount) return -1;
        if (currentEntryIndex < firstEntryIndex + supportPointCount) return firstEntryIndex + supportPointCount;
        if (currentEntryIndex == firstEntryIndex + foundLocations - 1) return -1;
        return currentEntryIndex + 1;
    }
}

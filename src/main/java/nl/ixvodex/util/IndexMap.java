package nl.ixvodex.util;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * Immutable mapping of source indices to target indices.
 * Used to efficiently copy values from a source array to a target array.
 * Multiple source indices can point to one target index,
 * then these values are added up.
 * If a target point has no corresponding source point, it will not be cleared.
 * Entries with a negative source index and positive target index will NOT overwrite entries that are mappable (triggered by skip flags etc).
 */
public final class IndexMap implements MemorySizeProvider {

    /**
     * Size of an IndexMap object without its arrays; getMemorySize adds the arrays and the cached
     * derived maps on top of it.
     */
    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(IndexMap.class);


    /**
     * Source index of each stored entry, in range form. For example [4, -6, 9] stands for sources
     * 4, 5, 6 and 9. The constructor drops entries whose source or destination is -1 before
     * storing.
     */
    private final int[] srcIndices; // Compressed
    /**
     * Destination of each stored entry, in the same range form and paired position by position
     * with srcIndices. When backups exist, entries are never merged and a backup entry's
     * destination carries the sign bit, so readers mask it with 0x7FFFFFFF before use.
     */
    private final int[] dstIndicesWithBackupFlag; // Compressed
    /**
     * Weight of each stored entry, or null when every weight is 1. The weight of a range end
     * applies to every value that the range continues, because only entries with equal weights are
     * merged.
     */
    private final double[] weights; // Compressed
    /**
     * For each entry, the index of the entry used in its place when its source value is NaN, or -1
     * for none. References only point forward, so a primary entry is always processed before its
     * backups.
     */
    private final int[] backupEntryIndices; // Not compressed
    /**
     * Number of source/destination pairs after all ranges are expanded. size() reports it, and it
     * is the length of every per-entry array of the uncompressed map.
     */
    private final int uncompressedEntryCount;

    /**
     * Bounds taken from the input arrays before unmappable entries are dropped, so a minimum can
     * be -1. minDstIndex is the offset subtracted from a destination to index the per-destination
     * buffers and totals.
     */
    private final int minSrcIndex;
    private final int maxSrcIndex;
    private final int minDstIndex;
    private final int maxDstIndex;
    /**
     * Sorted distinct source indices in range form. This may be the srcIndices array itself when
     * the sources were already ascending.
     */
    private final int[] uniqueSrcIndices; // Compressed
    /**
     * Sorted distinct destination indices in range form, without backup flags. It may be the
     * destination array itself when that was already ascending and no backups exist.
     */
    private final int[] uniqueDstIndices; // Compressed
    /**
     * Destinations reached only by entries whose source is -1, in range form. Every copy sets them
     * to NaN.
     */
    private final int[] unmappableDstIndices; // Compressed
    /**
     * Sum of the non-backup entry weights per destination, indexed by destination minus
     * minDstIndex. It is null for a one-to-one map without weights, and getTotalWeight then
     * reports 1.
     */
    private final double[] totalDstWeights;

    /**
     * True when no two entries share a destination. putSrcValue then writes each value straight
     * into the destination, with no buffers, backups or corrections.
     */
    private final boolean containsOnlyUniqueDstIndices;
    /**
     * Set on maps whose weights were divided by their destination's total. postProcess then
     * rescales a sum by the share of weight that actually contributed.
     */
    private final boolean normalized;
    /**
     * When true, a NaN source value is left out of its destination instead of turning the sum into
     * NaN, and its weight is recorded as a correction.
     */
    private final boolean skipNaN;
    /**
     * Keep the largest value per destination instead of a weighted sum. Like copyMin, this
     * bypasses the sum buffers.
     */
    private final boolean copyMax;
    private final boolean copyMin;
    /**
     * Derived maps, built on first request and kept afterwards. They are transient, so Java
     * serialization skips them, and they may share this map's arrays.
     */
    private transient IndexMap normalizedIndexMap = null;
    private transient IndexMap inverseIndexMap = null;
    private transient IndexMap skipNaNIndexMap = null;
    private transient IndexMap reindexedIndexMap = null;
    private transient IndexMap copyMaxIndexMap = null;
    private transient IndexMap copyMinIndexMap = null;
    private transient IndexMap uncompressedIndexMap = null;

    /**
     * Extra slot after the last destination offset in the weight-corrections buffer. A non-zero
     * value there tells postProcess that at least one correction was recorded in the current pass.
     */
    private final int totalWeightCorrectionMarkerIndex;
    /**
     * Results of remapSrcIndices, keyed by the remap map that produced them.
     */
    private transient Cache<IndexMap, IndexMap> remapCache = null;
    /**
     * Position found by the last convert call, given to the next binary search as a starting hint.
     * Every lookup writes it, so the lookup methods change this object's state.
     */
    private int lastBinarySearchResult = -1;


    /**
     * Per-thread scratch array holding the weighted sum for each destination. It is reused while
     * it is large enough, and postProcess sets every slot it used back to zero.
     */
    private final static ThreadLocalCache<double[]> TOTAL_SUM_BUFFER = new ThreadLocalCache<>();

    /**
     * Returns null when values go straight into the destination (one entry per destination, or
     * min/max). Otherwise it returns a zeroed buffer of maxDstIndex - minDstIndex + 2 slots, the
     * same size as the corrections buffer.
     */
    public double[] getTotalSumBuffer() {
        if (containsOnlyUniqueDstIndices)
            return null;
        if (copyMin)
            return null;
        if (copyMax)
            return null;
        double[] res = TOTAL_SUM_BUFFER.get();
        int size = maxDstIndex - minDstIndex + 2;
        if (res != null && res.length >= size) {
            // A reused buffer must come back all zero over the needed range. The assertion fails
            // if an earlier pass ended without postProcess clearing it.
            assert DoubleArrayUtils.count(res, 0, size, 0) == size;
            return res;
        }
        // Replaces a buffer that is too small. A new Java array starts zeroed, so the invariant
        // holds.
        res = new double[size];
        TOTAL_SUM_BUFFER.set(res, MemorySizeUtils.sizeOf(res));
        return res;
    }


    /**
     * Per-thread scratch array of weight corrections per destination, plus the marker slot at
     * totalWeightCorrectionMarkerIndex.
     */
    private final static ThreadLocalCache<double[]> TOTAL_WEIGHT_CORRECTIONS_BUFFER = new ThreadLocalCache<>();

    /**
     * Uses the same null cases and sizing as getTotalSumBuffer. For example, destinations 10 to 14
     * need 14 - 10 + 2 = 6 slots: five for the destinations and one for the marker.
     */
    public double[] getTotalWeightCorrectionsBuffer() {
        if (containsOnlyUniqueDstIndices)
            return null;
        if (copyMin)
            return null;
        if (copyMax)
            return null;
        double[] res = TOTAL_WEIGHT_CORRECTIONS_BUFFER.get();
        int size = maxDstIndex - minDstIndex + 2;
        if (res != null && res.length >= size) {
            assert DoubleArrayUtils.count(res, 0, size, 0) == size;
            return res;
        }
        res = new double[size];
        TOTAL_WEIGHT_CORRECTIONS_BUFFER.set(res, MemorySizeUtils.sizeOf(res));
        return res;
    }


    /**
     * Per-thread flags, one per stored entry, telling whether a backup entry has been triggered in
     * the current pass.
     */
    private final static ThreadLocalCache<boolean[]> BACKUP_ENTRY_TRIGGERED_BUFFER = new ThreadLocalCache<>();

    /**
     * Returns null when there are no backups. Maps with backups are never compressed, so the
     * number of stored entries equals the entry indices that putSrcValue uses. A flag is cleared
     * again when its backup entry is reached later in the same pass.
     */
    public boolean[] getBackupEntryTriggeredBuffer() {
        if (backupEntryIndices == null)
            return null;
        boolean[] res = BACKUP_ENTRY_TRIGGERED_BUFFER.get();
        int size = dstIndicesWithBackupFlag.length;
        if (res != null && res.length >= size) {
            assert BooleanArrayUtils.count(res, 0, size, false) == size;
            return res;
        }
        res = new boolean[size];
        BACKUP_ENTRY_TRIGGERED_BUFFER.set(res, MemorySizeUtils.sizeOf(res));
        return res;
    }


    /**
     * IndexMap with entry index as destination index
     */
    public IndexMap(final int[] srcIndices) {
        // Entry i maps source srcIndices[i] to destination i.
        this(srcIndices, IntArrayUtils.create(0, srcIndices.length - 1), null, null, false, false, false, false);
    }

    public IndexMap(final int[] srcIndices, final int[] dstIndices) {
        this(srcIndices, dstIndices, null, null, false, false, false, false);
    }

    public IndexMap(final int[] srcIndices, final int[] dstIndices, final double[] weights) {
        this(srcIndices, dstIndices, weights, null, false, false, false, false);
    }

    public IndexMap(final int[] srcIndices, final int[] dstIndices, final double[] weights, final int[] backupEntryIndices) {
        this(srcIndices, dstIndices, weights, backupEntryIndices, false, false, false, false);
    }

    /**
     * All arrays passed in may be modified in place: entries are compacted, runs merged and backup
     * destinations flagged. Callers should treat them as consumed.
     */
    public IndexMap(int[] srcIndices, int[] dstIndices, double[] weights, int[] backupEntryIndices, boolean normalized, boolean skipNaN, boolean copyMin, boolean copyMax) {

        if (srcIndices == null)
            throw new IllegalArgumentException("srcIndices == null");
        if (dstIndices == null)
            throw new IllegalArgumentException("dstIndices == null");
        if (srcIndices.length != dstIndices.length)
            throw new IllegalArgumentException("srcIndices.length != dstIndices.length");
        if (weights != null && srcIndices.length != weights.length)
            throw new IllegalArgumentException("weights != null && srcIndices.length != weights.length");
        if (backupEntryIndices != null && srcIndices.length != backupEntryIndices.length)
            throw new IllegalArgumentException("backupEntryIndices != null && srcIndices.length != backupEntryIndices.length");

        // Checked on the raw arrays, before compaction renumbers the entries.
        validateBackupEntries(srcIndices, dstIndices, backupEntryIndices);

        // Minimums include the unmappable value -1; anything below -1 is rejected.
        minSrcIndex = IntArrayUtils.min(srcIndices, -1);
        minDstIndex = IntArrayUtils.min(dstIndices, -1);
        if (minSrcIndex < -1)
            throw new IllegalArgumentException("minSrcIndex < -1");
        if (minDstIndex < -1)
            throw new IllegalArgumentException("minDstIndex < -1");
        maxSrcIndex = IntArrayUtils.max(srcIndices);
        maxDstIndex = IntArrayUtils.max(dstIndices);
        // This must run before toRanges, because toRanges drops the entries with source -1 that
        // this step inspects.
        unmappableDstIndices = getUnmappableDstIndices(srcIndices, dstIndices, minDstIndex, maxDstIndex);

        // Compacts the first size entries in place. For example, sources [4, 5, 6, -1, 9] with
        // destinations [0, 1, 2, 3, 7] become [4, -6, 9] and [0, -2, 7], with size 3.
        final int size = toRanges(srcIndices, dstIndices, weights, backupEntryIndices);
        // Weights that are all 1 are dropped, so copies take the weight-free paths and no totals
        // are kept for one-to-one maps.
        if (weights != null && DoubleArrayUtils.count(weights, 0, size, 1) == size)
            weights = null;

        // Trims the arrays to the compacted length; slots past size still hold stale input.
        if (size != srcIndices.length) {
            srcIndices = IntArrayUtils.resize(srcIndices, size);
            dstIndices = IntArrayUtils.resize(dstIndices, size);
            if (weights != null) {
                weights = DoubleArrayUtils.resize(weights, size);
            }
            if (backupEntryIndices != null) {
                backupEntryIndices = IntArrayUtils.resize(backupEntryIndices, size);
            }
        }

        // Computed before backup flags are set. With backups, the destination list is always
        // rebuilt through the mask path rather than shared.
        uniqueSrcIndices = getUniqueAscendingIndices(srcIndices, minSrcIndex, maxSrcIndex, false);
        uniqueDstIndices = getUniqueAscendingIndices(dstIndices, minDstIndex, maxDstIndex, backupEntryIndices != null);

        // This must come before getTotalDstWeights, which skips flagged entries so that backup
        // weights never count toward a destination's total.
        switchOnFirstBitForBackupStations(dstIndices, backupEntryIndices);
        // The map is one-to-one when the destination array is shared with the unique list, or when
        // the expanded entry count equals the distinct count. For example, destinations [3, 3, 5]
        // count 3 against 2 unique, so this map sums.
        containsOnlyUniqueDstIndices = dstIndices == uniqueDstIndices || count(dstIndices, backupEntryIndices != null) == count(uniqueDstIndices, backupEntryIndices != null);
        totalDstWeights = containsOnlyUniqueDstIndices && weights == null ? null : getTotalDstWeights(weights, dstIndices, minDstIndex, maxDstIndex, backupEntryIndices != null);

        this.srcIndices = srcIndices;
        this.dstIndicesWithBackupFlag = dstIndices;
        this.weights = weights;
        this.backupEntryIndices = backupEntryIndices;
        this.normalized = normalized;
        this.skipNaN = skipNaN;
        this.copyMin = copyMin;
        this.copyMax = copyMax;

        // Offset just past the last destination; both scratch buffers reserve one extra slot for
        // it.
        this.totalWeightCorrectionMarkerIndex = maxDstIndex - minDstIndex + 1;
        // Counts pairs after merging, so a run stored as [4, -6] counts as 3.
        uncompressedEntryCount = count(srcIndices, false);
    }

    /**
     * Fast and private constructor that reuses arrays.
     */
    private IndexMap(
            final int[] srcIndices,
            final int[] dstIndicesWithBackupFlag,
            final double[] weights,
            final int[] backupEntryIndices,
            final int[] unmappableDstIndices,
            final int uncompressedEntryCount,
            final int minSrcIndex,
            final int maxSrcIndex,
            final int minDstIndex,
            final int maxDstIndex,
            final int[] uniqueSrcIndices,
            final int[] uniqueDstIndices,
            final double[] totalDstWeights,
            final boolean containsOnlyUniqueDstIndices,
            final boolean normalized,
            final boolean skipNaN,
            final boolean copyMin,
            final boolean copyMax) {

        // Takes every array and derived value as given, with no validation or copying. Derived
        // maps use it to share arrays with the map they come from.
        assert srcIndices.length == dstIndicesWithBackupFlag.length;
        this.srcIndices = srcIndices;
        this.dstIndicesWithBackupFlag = dstIndicesWithBackupFlag;
        this.weights = weights;
        this.backupEntryIndices = backupEntryIndices;
        this.unmappableDstIndices = unmappableDstIndices;
        this.uncompressedEntryCount = uncompressedEntryCount;
        this.minSrcIndex = minSrcIndex;
        this.maxSrcIndex = maxSrcIndex;
        this.minDstIndex = minDstIndex;
        this.maxDstIndex = maxDstIndex;
        this.uniqueSrcIndices = uniqueSrcIndices;
        this.uniqueDstIndices = uniqueDstIndices;
        this.totalDstWeights = totalDstWeights;
        this.copyMin = copyMin;
        this.copyMax = copyMax;
        this.containsOnlyUniqueDstIndices = containsOnlyUniqueDstIndices;
        this.normalized = normalized;
        this.skipNaN = skipNaN;
        this.totalWeightCorrectionMarkerIndex = maxDstIndex - minDstIndex + 1;
    }

    public int getMinSrcIndex() {
        return minSrcIndex;
    }

    public int getMinDstIndex() {
        return minDstIndex;
    }

    public int getMaxSrcIndex() {
        return maxSrcIndex;
    }

    public int getMaxDstIndex() {
        return maxDstIndex;
    }

    public IndexMap getNormalized() {
        // A map without entries is its own normalized form.
        final int size = uncompressedEntryCount;
        if (size == 0)
            return this;
        if (normalizedIndexMap != null)
            return normalizedIndexMap;

        // The new weights differ along a run, so the result uses the uncompressed arrays.
        final IndexMap uncompressed = getUncompressed();
        // The new weights can differ along a former run, so per-entry arrays are needed.
        final double[] weights = uncompressed.weights;
        // An unweighted one-to-one map is already normalized: each destination gets weight 1 out
        // of a total of 1.
        if (weights == null && containsOnlyUniqueDstIndices())
            return this;

        final double newWeights[] = new double[size];

        final double[] totalDstWeights = this.totalDstWeights;
        final double[] newTotalDstWeights = new double[totalDstWeights.length];
        final int minDstIndex = this.minDstIndex;

        // Each weight is divided by its destination's total. For example, weights 2 and 6 into the
        // same destination (total 8) become 0.25 and 0.75. A destination whose total is 0 keeps
        // weight 0 and total 0.
        for (int i = 0; i < size; i++) {
            // getDstIndex strips the backup flag, so a backup entry is divided by its primary's
            // total as well.
            final int index = getDstIndex(i) - minDstIndex;
            final double totalWeight = totalDstWeights[index];
            if (totalWeight != 0) {
                final double weight = weights == null ? 1 : weights[i];
                newWeights[i] = weight / totalWeight;
                newTotalDstWeights[index] = 1;
            }
        }

        // Keeps the original backup references, which still match because maps with backups are
        // never compressed. The result is marked normalized.
        IndexMap res = new IndexMap(
                uncompressed.srcIndices,
                uncompressed.dstIndicesWithBackupFlag,
                newWeights,
                this.backupEntryIndices,
                uncompressed.unmappableDstIndices,
                this.uncompressedEntryCount,
                this.minSrcIndex,
                this.maxSrcIndex,
                minDstIndex,
                maxDstIndex,
                uncompressed.uniqueSrcIndices,
                uncompressed.uniqueDstIndices,
                newTotalDstWeights,
                this.containsOnlyUniqueDstIndices,
                true,
                this.skipNaN,
                this.copyMin,
                this.copyMax);
        normalizedIndexMap = res;
        return res;
    }

    public IndexMap getInverse() {

        IndexMap res = inverseIndexMap;
        // An empty map is its own inverse.
        if (srcIndices.length == 0)
            return this;
        if (res != null)
            return res;
        // Only one-to-one maps without backups can be inverted.
        if (!containsOnlyUniqueDstIndices)
            throw new IllegalStateException("!containsOnlyUniqueDstIndices");
        if (backupEntryIndices != null)
            throw new IllegalStateException("backupEntryIndices != null");

        // Swaps the source and destination arrays and their unique lists. Weights are passed
        // unchanged, there are no unmappables and no totals, and the new source bounds come from
        // the first unique destination and the last one with its sign dropped.
        res = new IndexMap(
                dstIndicesWithBackupFlag, srcIndices,
                weights, null, IntArrayUtils.EMPTY_ARRAY,
                uncompressedEntryCount,
                uniqueDstIndices[0], Math.abs(uniqueDstIndices[uniqueDstIndices.length - 1]), minSrcIndex, maxSrcIndex,
                uniqueDstIndices, uniqueSrcIndices, null,
                true,
                normalized, skipNaN, copyMin, copyMax);

        inverseIndexMap = res;
        return res;
    }

    private IndexMap getUncompressed() {

        IndexMap res = uncompressedIndexMap;
        if (res != null)
            return res;

        // Every range is expanded to one value per entry, for example [4, -6, 9] to [4, 5, 6, 9].
        // Destinations with backup flags are passed as they are, because backups prevent merging.
        final int[] expandedSrcIndices = expand(srcIndices, false);
        assert uncompressedEntryCount == expandedSrcIndices.length;
        // The per-entry getters read from this map, so their index argument is an uncompressed
        // entry index.
        res = new IndexMap(
                expandedSrcIndices, expand(dstIndicesWithBackupFlag, backupEntryIndices != null),
                expandWeights(), backupEntryIndices, expand(unmappableDstIndices, false),
                uncompressedEntryCount,
                minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex,
                expand(uniqueSrcIndices, false), expand(uniqueDstIndices, false), totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized, skipNaN, copyMin, copyMax);
        uncompressedIndexMap = res;
        return res;
    }

    public IndexMap getSkipNaN() {

        if (skipNaN)
            return this;

        if (srcIndices.length == 0)
            return this;

        IndexMap res = skipNaNIndexMap;
        if (res != null)
            return res;
        // Shares every array and only switches skipNaN on.
        res = new IndexMap(
                srcIndices, dstIndicesWithBackupFlag,
                weights, backupEntryIndices,
                unmappableDstIndices,
                uncompressedEntryCount,
                minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex,
                uniqueSrcIndices, uniqueDstIndices, totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized,
                true, copyMin, copyMax);
        skipNaNIndexMap = res;
        return res;
    }

    public IndexMap getReIndexed() {

        if (srcIndices.length == 0)
            return this;

        IndexMap res = reindexedIndexMap;
        if (res != null)
            return res;

        // Replaces each source by its position among the sorted distinct sources. For example,
        // distinct sources [2, 7, 9] turn [7, 9, 7, 2] into [1, 2, 1, 0], so values can be read
        // from a buffer that holds only the distinct sources.
        int[] newSrcIndices = reindex(expand(srcIndices, false), expand(uniqueSrcIndices, false));
        final int[] expandedDstIndices = expand(dstIndicesWithBackupFlag, backupEntryIndices != null);
        final int newMaxSrcIndex = getUniqueSrcIndicesCount() - 1;
        // The new distinct sources are 0 to newMaxSrcIndex, written in range form.
        final int[] newUniqueSrcIndices = newMaxSrcIndex == 0 ? new int[]{0} : new int[]{0, -newMaxSrcIndex};

        // Entries are passed uncompressed. Every source is 0 or more, so the copy loops read each
        // one as its own start. The weights come from the uncompressed map to match.
        res = new IndexMap(
                newSrcIndices, expandedDstIndices,
                getUncompressed().weights, backupEntryIndices,
                unmappableDstIndices,
                uncompressedEntryCount,
                0, newMaxSrcIndex, minDstIndex, maxDstIndex,
                newUniqueSrcIndices, uniqueDstIndices, totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized, skipNaN, copyMin, copyMax);
        reindexedIndexMap = res;
        return res;
    }

    public IndexMap getCopyMin() {

        if (copyMin)
            return this;

        IndexMap res = copyMinIndexMap;
        if (res != null)
            return res;

        // Also switches skipNaN on, so a NaN never replaces the current minimum, and switches
        // copyMax off.
        res = new IndexMap(
                srcIndices, dstIndicesWithBackupFlag,
                weights, backupEntryIndices,
                unmappableDstIndices,
                uncompressedEntryCount,
                minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex,
                uniqueSrcIndices, uniqueDstIndices, totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized,
                true,
                true, false);

        copyMinIndexMap = res;
        return res;
    }

    public IndexMap getCopyMax() {

        if (copyMax)
            return this;

        IndexMap res = copyMaxIndexMap;
        if (res != null)
            return res;

        // Also switches skipNaN on, so a NaN never replaces the current maximum, and switches
        // copyMin off.
        res = new IndexMap(
                srcIndices, dstIndicesWithBackupFlag,
                weights, backupEntryIndices,
                unmappableDstIndices,
                uncompressedEntryCount,
                minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex,
                uniqueSrcIndices, uniqueDstIndices, totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized,
                true,
                false, true);

        copyMaxIndexMap = res;
        return res;
    }

    /**
     * The number of mapping with both defined src and dst entries.
     * Packing entries of consequent src and dst entries does not affect the result.
     */
    public int size() {
        return uncompressedEntryCount;
    }

    public int getUnmappableCount() {
        // These getters go through the uncompressed map and build it on first use, so indices and
        // counts refer to expanded entries.
        return getUncompressed().unmappableDstIndices.length;
    }

    public int getUniqueSrcIndicesCount() {
        return getUncompressed().uniqueSrcIndices.length;
    }

    public int getUniqueDstIndicesCount() {
        return getUncompressed().uniqueDstIndices.length;
    }

    public int getUniqueDstIndex(final int i) {
        return getUncompressed().uniqueDstIndices[i];
    }

    public int getUniqueSrcIndex(final int i) {
        return getUncompressed().uniqueSrcIndices[i];
    }

    public int getSrcIndex(final int index) {
        return getUncompressed().srcIndices[index];
    }

    public int getDstIndex(final int index) {
        // Masks off the backup flag bit.
        return getUncompressed().dstIndicesWithBackupFlag[index] & 0x7FFFFFFF;
    }

    public int[] getBackupSrcIndicesForUnitTest(final int index) {
        // Only a primary entry has a chain to follow.
        if (isBackupEntry(index))
            throw new IllegalArgumentException("isBackupEntry(index)");
        final int[] backupEntryIndices = getUncompressed().backupEntryIndices;
        IntArrayList res = new IntArrayList();
        // Follows backupEntryIndices from the primary until -1. Each step is asserted to be a
        // backup with the same destination.
        for (int i = index; true; ) {
            i = backupEntryIndices[i];
            if (i == -1)
                break;
            assert isBackupEntry(i);
            assert getDstIndex(i) == getDstIndex(index);
            // srcIndices can be read directly because maps with backups are never compressed.
            res.add(srcIndices[i]);
        }
        return res.toArray();
    }

    public int toDstIndex(int srcIndex) {
        // Only for maps without backups whose sources are already ascending and shared with
        // uniqueSrcIndices. The previous lookup result serves as the search hint.
        assert backupEntryIndices == null;
        assert srcIndices == uniqueSrcIndices;
        return convert(srcIndices, dstIndicesWithBackupFlag, srcIndex, lastBinarySearchResult);
    }

    public int toSrcIndex(int dstIndex) {
        assert backupEntryIndices == null;
        assert dstIndicesWithBackupFlag == uniqueDstIndices;
        return convert(dstIndicesWithBackupFlag, srcIndices, dstIndex, lastBinarySearchResult);
    }

    public int toDstIndex(int srcIndex, int lastBinarySearchResult) {
        // Same lookup, but with a hint supplied by the caller.
        assert backupEntryIndices == null;
        assert srcIndices == uniqueSrcIndices;
        return convert(srcIndices, dstIndicesWithBackupFlag, srcIndex, lastBinarySearchResult);
    }

    public int toSrcIndex(int dstIndex, int lastBinarySearchResult) {
        assert backupEntryIndices == null;
        assert dstIndicesWithBackupFlag == uniqueDstIndices;
        return convert(dstIndicesWithBackupFlag, srcIndices, dstIndex, lastBinarySearchResult);
    }

    public int getLastBinarySearchResult() {
        return lastBinarySearchResult;
    }

    private int convert(int[] inputRanges, int[] outputRanges, int value, int lastBinarySearchResult) {
        // Searches by absolute value, so a range end -n is found as n.
        int i = IntArrayUtils.binarySearchIgnoreSign(inputRanges, 0, inputRanges.length, value, lastBinarySearchResult);

        // Stored as the hint for the next call.
        this.lastBinarySearchResult = i;

        // An exact hit on a start or a range end maps to the element at the same position, because
        // a range end in the input pairs with a range end in the output.
        if (i >= 0)
            return Math.abs(outputRanges[i]);

        // An insertion point before the first element or after the last means the value lies
        // outside every range.
        int insert = -(i + 1);
        if (insert == 0)
            return -1;
        if (insert >= inputRanges.length)
            return -1;
        // The following element must be a range end. A positive one means the value falls in a gap
        // between separate starts.
        int inputEnd = -inputRanges[insert];
        if (inputEnd <= 0)
            return -1;
        // Inside a range the result is the offset from the range start. For example, inputs [10,
        // -14] and outputs [3, -7] map value 12 to 3 + (12 - 10) = 5.
        int inputStart = inputRanges[insert - 1];
        int outputStart = outputRanges[insert - 1];
        assert inputStart >= 0;
        assert outputStart >= 0;
        int delta = value - inputStart;
        assert delta >= 1;
        int res = outputStart + delta;
        assert res < -outputRanges[insert];
        return res;
    }


    public boolean isBackupEntry(final int index) {
        // The sign bit, set by switchOnFirstBitForBackupStations, marks entries that are used only
        // as backups.
        return (getUncompressed().dstIndicesWithBackupFlag[index] & 0x80000000) != 0;
    }

    @Deprecated
    public double getTotalWeight() {
        // Sum of all entry weights, or the number of entries when the map has no weights.
        if (weights == null)
            return getUncompressed().srcIndices.length;
        return DoubleArrayUtils.sum(getUncompressed().weights);
    }

    /**
     * dstIndex is an absolute destination. The result is 1 when no totals exist, which is the case
     * for unweighted one-to-one maps.
     */
    public double getTotalWeight(int dstIndex) {
        if (totalDstWeights == null)
            return 1;
        return totalDstWeights[dstIndex - minDstIndex];
    }

    /**
     * index is an uncompressed entry index.
     */
    public double getWeight(int index) {
        if (weights == null) {
            return 1;
        }
        return getUncompressed().weights[index];
    }

    public int getUnmappableDstIndex(final int index) {
        return getUncompressed().unmappableDstIndices[index];
    }

    public boolean containsOnlyUniqueDstIndices() {
        return containsOnlyUniqueDstIndices;
    }

    public boolean isSkipNaN() {
        return skipNaN;
    }

    public boolean isNormalized() {
        return normalized;
    }


    /**
     * Concatenates the entries of several maps, each expanded first, into one map. All maps must
     * agree on normalized, skipNaN, copyMin and copyMax.
     */
    public static IndexMap join(final IndexMap[] indexMaps) {
        if (indexMaps.length == 0)
            throw new IllegalArgumentException("indexMaps.length == 0");

        // Calculate size
        int size = 0;
        int unmappableCount = 0;
        boolean hasWeights = false;
        boolean hasBackupEntries = false;
        for (int i = 0; i < indexMaps.length; i++) {
            IndexMap indexMap = indexMaps[i];
            if (indexMap == null)
                throw new IllegalArgumentException("indexMaps[" + i + "] == null");
            // Uncompressed, so that entry positions line up with backup references and per-entry
            // weights.
            indexMap = indexMap.getUncompressed();
            size += indexMap.srcIndices.length;
            unmappableCount += indexMap.unmappableDstIndices.length;
            if (indexMap.weights != null)
                hasWeights = true;
            if (indexMap.backupEntryIndices != null)
                hasBackupEntries = true;
        }

        // Join arrays
        final int[] srcIndices = new int[size];
        final int[] dstIndices = new int[size];
        // Weights are kept if any map has them; maps without weights contribute weight 1.
        final double[] weights = hasWeights ? new double[size] : null;
        final int[] backupEntryIndices = hasBackupEntries ? new int[size] : null;
        final int[] unmappableDstIndices = new int[unmappableCount];
        int minDstIndex = Integer.MAX_VALUE;
        int maxDstIndex = Integer.MIN_VALUE;
        IndexMap first = indexMaps[0];
        for (int i = 0, j = 0, k = 0; i < indexMaps.length; i++) {

            IndexMap indexMap = indexMaps[i].getUncompressed();
            // an empty map has no destination bounds: its -1 is left out, unless all maps are empty
            final boolean hasBounds = size == 0 || indexMap.srcIndices.length != 0;
            if (hasBounds && indexMap.maxDstIndex > maxDstIndex)
                maxDstIndex = indexMap.maxDstIndex;
            if (hasBounds && indexMap.minDstIndex < minDstIndex)
                minDstIndex = indexMap.minDstIndex;
            if (indexMap.normalized != first.normalized)
                throw new IllegalArgumentException("indexMap.normalized != first.normalized");
            if (indexMap.skipNaN != first.skipNaN)
                throw new IllegalArgumentException("indexMap.skipNaN != first.skipNaN");
            if (indexMap.copyMin != first.copyMin)
                throw new IllegalArgumentException("indexMap.copyMin != first.copyMin");
            if (indexMap.copyMax != first.copyMax)
                throw new IllegalArgumentException("indexMap.copyMax != first.copyMax");

            final int length = indexMap.srcIndices.length;
            IntArrayUtils.arraycopy(indexMap.srcIndices, 0, srcIndices, j, length);
            IntArrayUtils.arraycopy(indexMap.dstIndicesWithBackupFlag, 0, dstIndices, j, length);
            if (hasWeights) {
                if (indexMap.weights == null)
                    Arrays.fill(weights, j, j + length, 1);
                else
                    DoubleArrayUtils.arraycopy(indexMap.weights, 0, weights, j, length);
            }
            if (hasBackupEntries) {
                if (indexMap.backupEntryIndices == null) {
                    // -1 marks an entry without backup
                    Arrays.fill(backupEntryIndices, j, j + length, -1);
                } else {
                    IntArrayUtils.arraycopy(indexMap.backupEntryIndices, 0, backupEntryIndices, j, length);
                    final int n = j + length;
                    // Backup references are relative to their own map, so each is shifted by that
                    // map's start offset j. For example, reference 2 in a map starting at entry 10
                    // becomes 12.
                    for (int l = j; l < n; l++) {
                        final int index = backupEntryIndices[l];
                        if (index != -1)
                            backupEntryIndices[l] = j + index;
                    }
                }
            }
            // Each map's unmappable destinations are appended in order, with k tracking the write
            // position.
            IntArrayUtils.arraycopy(indexMap.unmappableDstIndices, 0, unmappableDstIndices, k, indexMap.getUnmappableCount());

            j += length;
            k += indexMap.getUnmappableCount();
        }

        // Source bounds are taken over the joined sources.
        final int minSrcIndex = IntArrayUtils.min(srcIndices);
        final int maxSrcIndex = IntArrayUtils.max(srcIndices);
        final int[] uniqueSrcIndices = getUniqueAscendingIndices(srcIndices, minSrcIndex, maxSrcIndex, false);
        // Unique lists and totals are recomputed over the joined arrays, because the maps may
        // overlap in their destinations.
        final int[] uniqueDstIndices = getUniqueAscendingIndices(dstIndices, minDstIndex, maxDstIndex, backupEntryIndices != null);
        final double[] totalDstWeights = getTotalDstWeights(weights, dstIndices, minDstIndex, maxDstIndex, backupEntryIndices != null);

        // The joined entries stay uncompressed. The map is one-to-one when the entry count equals
        // the number of distinct destinations.
        return new IndexMap(
                srcIndices,
                dstIndices,
                weights,
                backupEntryIndices,
                unmappableDstIndices,
                srcIndices.length,
                minSrcIndex,
                maxSrcIndex,
                minDstIndex,
                maxDstIndex,
                uniqueSrcIndices,
                uniqueDstIndices,
                totalDstWeights,
                dstIndices.length == count(uniqueDstIndices, backupEntryIndices != null),
                first.normalized,
                first.skipNaN,
                first.copyMin,
                first.copyMax);
    }


    private static final ThreadLocalCache<byte[]> UNCOMPRESSED_TEMP_BYTES_THREAD_LOCAL = new ThreadLocalCache<>();

    /**
     * Per-thread scratch for decompressed source bytes. It may be longer than requested and is
     * reused without clearing.
     */
    private static byte[] getUncompressedTempBytes(int byteSize) {
        byte[] res = UNCOMPRESSED_TEMP_BYTES_THREAD_LOCAL.get();
        if (res != null && res.length >= byteSize)
            return res;
        res = new byte[byteSize];
        UNCOMPRESSED_TEMP_BYTES_THREAD_LOCAL.set(res, MemorySizeUtils.sizeOf(res));
        return res;
    }


    public void expand(
            final byte[] compressedSrc,
            final int srcOff,
            final int srcLen,
            final float[] dest,
            final NumberType srcNumberType,
            final float resolution,
            final float offset,
            final int missingValue) throws DataFormatException {
        // Same as the full overload, without validation-rule counters.
        expand(compressedSrc, srcOff, srcLen, dest, srcNumberType, resolution, offset, missingValue, null, null, null);
    }

    public void expand(
            final byte[] compressedSrc,
            final int srcOff,
            final int srcLen,
            final float[] dest,
            final NumberType srcNumberType,
            final float resolution,
            final float offset,
            final int missingValue,
            final int[] valueCounter,
            final double[] missingValuesCounter,
            final double[] totalWeightCounter) throws DataFormatException {

        ByteArrayUtils.checkArg("compressedSrc", compressedSrc, srcOff, srcLen);
        // The decompressed data must hold at least maxSrcIndex + 1 values of the given type.
        if (CompressUtils.getUncompressedSize(compressedSrc, srcOff, srcLen) / srcNumberType.getSize() <= maxSrcIndex)
            throw new IllegalArgumentException("CompressUtils.getUncompressedSize(compressedSrc, srcOff, srcLen) / srcNumberType.getSize() <= getMaxSrcIndex()");
        // The destination must reach the highest mapped index.
        if (getUniqueDstIndicesCount() > 0 && maxDstIndex >= dest.length)
            throw new IllegalArgumentException("uniqueDstIndicesCount > 0 &&  maxDstIndex >= dest.length");

        if (srcIndices.length == 0) { // All entries may be unmappable
            setValues(dest, unmappableDstIndices, Float.NaN);
            return;
        }

        // Expand compressed src data, only for the unique src indices
        final int byteSize = getUniqueSrcIndicesCount() * srcNumberType.getSize();
        final byte[] uncompressedBytes = getUncompressedTempBytes(byteSize);
        // Only the bytes of the distinct sources are decompressed, packed one after another in
        // ascending source order, which is the layout the re-indexed map reads from.
        CompressUtils.expand(compressedSrc, srcOff, srcLen, uncompressedBytes, 0, byteSize, getUncompressed().uniqueSrcIndices);

        // Map values with IndexMap#getReIndexed()
        getReIndexed().copy(
                uncompressedBytes, dest,
                srcNumberType, ByteOrder.BIG_ENDIAN,
                resolution, offset, missingValue,
                valueCounter, missingValuesCounter, totalWeightCounter);
    }

    public void copy(
            final float[] src,
            final float[] dst) {
        // Copies without doubt flags or counters.
        copy(src, null, dst, null, null, null, null);
    }

    public void copy(
            final float[] src,
            final boolean[] srcDoubtful,
            final float[] dst,
            final double[] missingValueCounter,
            final int[] valuesCounter,
            final double[] doubtfulValueCounter,
            final double[] totalWeightCounter) {

        if (src == null)
            throw new IllegalArgumentException("src == null");
        if (dst == null)
            throw new IllegalArgumentException("dst == null");
        if (src.length < maxSrcIndex + 1)
            throw new IllegalArgumentException("src.length < maxSrcIndex + 1");
        if (dst.length < maxDstIndex + 1)
            throw new IllegalArgumentException("dst.length < maxDstIndex + 1");

        // Summed destinations start at 0. Min and max start at NaN because any comparison with NaN
        // is false, so the first value always replaces it.
        if (!containsOnlyUniqueDstIndices)
            // TODO: might be more efficient to let copy start with a NaN dst array, then postProcess write 0's.
            setValues(dst, uniqueDstIndices, (copyMax || copyMin) ? Float.NaN : 0); // Initialize unique dst values to 0, or NaN for copyMin/copyMax

        // All three are null in the direct-write cases, and postProcess recognises that.
        final double[] totalSumBuffer = getTotalSumBuffer();
        final double[] totalWeightCorrectionsBuffer = getTotalWeightCorrectionsBuffer();
        final boolean[] backupEntryTriggeredBuffer = getBackupEntryTriggeredBuffer();

        copy(
                src, srcDoubtful, dst,
                totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                missingValueCounter, valuesCounter, doubtfulValueCounter, totalWeightCounter);

        // This must follow the copy: it writes the sums into dst and zeroes the per-thread buffers
        // for the next call.
        postProcess(dst, totalSumBuffer, totalWeightCorrectionsBuffer);
    }

    private void copy(
            final float[] src,
            final boolean[] srcDoubtful,
            final float[] dst,
            final double[] totalSumBuffer,
            final double[] totalWeightCorrectionsBuffer,
            final boolean[] backupEntryTriggeredBuffer,
            final double[] unreliableValuesCounter,
            final int[] valueCounter,
            final double[] doubtfulValueCounter,
            final double[] totalWeightCounter) {

        // Counters are only touched when at least one of them is supplied.
        final boolean incrementValidationRuleCounters = valueCounter != null || unreliableValuesCounter != null || doubtfulValueCounter != null || totalWeightCounter != null;
        final int[] srcIndices = this.srcIndices;
        final int[] dstIndicesWithBackupFlag = this.dstIndicesWithBackupFlag;
        final double[] weights = this.weights;
        // srcIndex and dstIndex carry over from one entry to the next, so a range end continues
        // where the previous start left off.
        int entryIndex = 0, srcIndex = -1, dstIndex = -1;
        for (int i = 0; i < srcIndices.length; i++) {
            final double weight = weights == null ? 1 : weights[i];
            int n = srcIndices[i];
            // A start processes one value, and a range end -n continues up to n. For example,
            // sources [5, -8] with destinations [20, -23] copy 5 to 20, then 6, 7 and 8 to 21, 22
            // and 23.
            if (n >= 0) {
                srcIndex = n;
                // The destination may carry the backup flag; putSrcValue strips it.
                dstIndex = dstIndicesWithBackupFlag[i];
            } else n = -n;
            while (srcIndex <= n) {
                putSrcValue(
                        entryIndex++, src[srcIndex], weight, srcDoubtful, srcIndex++,
                        dst, dstIndex++,
                        totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                        incrementValidationRuleCounters, valueCounter, unreliableValuesCounter, doubtfulValueCounter, totalWeightCounter);
            }
        }
        // Every uncompressed entry is visited exactly once, which keeps entryIndex aligned with
        // the backup flag buffer.
        assert entryIndex == uncompressedEntryCount;
    }

    public void copy(
            final byte[] src,
            final float[] dst,
            final ByteOrder byteOrder,
            final int[] valueCounter,
            final double[] missingValuesCounter,
            final double[] totalWeightCounter) {

        if (src == null)
            throw new IllegalArgumentException("src == null");
        if (dst == null)
            throw new IllegalArgumentException("dst == null");

        // Four bytes per float value.
        if (src.length < (maxSrcIndex + 1) * 4)
            throw new IllegalArgumentException("src.length < getMinSrcSize()");
        if (dst.length < maxDstIndex + 1)
            throw new IllegalArgumentException("dst.length < getMinDstSize()");

        if (!containsOnlyUniqueDstIndices)
            // TODO: might be more efficient to let copy start with a NaN dst array, then postProcess write 0's.
            setValues(dst, uniqueDstIndices, (copyMax || copyMin) ? Float.NaN : 0); // Initialize unique dst values to 0, or NaN for copyMin/copyMax

        final double[] totalSumBuffer = getTotalSumBuffer();
        final double[] totalWeightCorrections = getTotalWeightCorrectionsBuffer();
        final boolean[] backupEntryTriggeredBuffer = getBackupEntryTriggeredBuffer();

        copy(
                src, dst, byteOrder,
                totalSumBuffer, totalWeightCorrections, backupEntryTriggeredBuffer,
                valueCounter, missingValuesCounter, totalWeightCounter);

        postProcess(dst, totalSumBuffer, totalWeightCorrections);
    }

    private void copy(
            final byte[] src,
            final float[] dst,
            final ByteOrder byteOrder,
            final double[] totalSumBuffer,
            final double[] totalWeightCorrections,
            final boolean[] backupEntryTriggeredBuffer,
            final int[] valueCounter,
            final double[] missingValuesCounter,
            final double[] totalWeightCounter) {

        final boolean incrementValidationRuleCounters = valueCounter != null || missingValuesCounter != null || totalWeightCounter != null;
        final int[] srcIndices = this.srcIndices;
        final int[] dstIndicesWithBackupFlag = this.dstIndicesWithBackupFlag;
        final double[] weights = this.weights;
        int entryIndex = 0, srcIndex = -1, dstIndex = -1;
        // Big-endian puts the most significant byte first; the other branch reads the same four
        // bytes in reverse order.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            for (int i = 0; i < srcIndices.length; i++) {
                final double weight = weights == null ? 1 : weights[i];
                int n = srcIndices[i];
                if (n >= 0) {
                    srcIndex = n;
                    dstIndex = dstIndicesWithBackupFlag[i];
                } else n = -n;
                // j is the byte offset of srcIndex and advances together with it.
                for (int j = srcIndex * 4; srcIndex <= n; ) {
                    final int ch1 = src[j++] & 0xFF;
                    final int ch2 = src[j++] & 0xFF;
                    final int ch3 = src[j++] & 0xFF;
                    final int ch4 = src[j++] & 0xFF;
                    // Reassembles the IEEE 754 bit pattern into a float.
                    final float value = Float.intBitsToFloat((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
                    putSrcValue(
                            entryIndex++, value, weight, null, srcIndex++,
                            dst, dstIndex++,
                            totalSumBuffer, totalWeightCorrections, backupEntryTriggeredBuffer,
                            incrementValidationRuleCounters, valueCounter, missingValuesCounter, null, totalWeightCounter);

                }
            }
            assert entryIndex == uncompressedEntryCount;
        } else {
            for (int i = 0; i < srcIndices.length; i++) {
                final double weight = weights == null ? 1 : weights[i];
                int n = srcIndices[i];
                if (n >= 0) {
                    srcIndex = n;
                    dstIndex = dstIndicesWithBackupFlag[i];
                } else n = -n;
                // Little-endian: the first byte read is the least significant.
                for (int j = srcIndex * 4; srcIndex <= n; ) {
                    final int ch4 = src[j++] & 0xFF;
                    final int ch3 = src[j++] & 0xFF;
                    final int ch2 = src[j++] & 0xFF;
                    final int ch1 = src[j++] & 0xFF;
                    final float value = Float.intBitsToFloat((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
                    putSrcValue(
                            entryIndex++, value, weight, null, srcIndex++,
                            dst, dstIndex++,
                            totalSumBuffer, totalWeightCorrections, backupEntryTriggeredBuffer,
                            incrementValidationRuleCounters, valueCounter, missingValuesCounter, null, totalWeightCounter);
                }
            }
            assert entryIndex == uncompressedEntryCount;
        }
    }

    public void postProcess(
            final float[] dst,
            final double[] totalSumBuffer,
            final double[] totalWeightCorrections) {

        // Unmappables are written first, so a later write of a sum wins for any destination that
        // is in both lists.
        setValues(dst, unmappableDstIndices, Float.NaN); // Initialize unmappable dst values to NaN

        // Null buffers mean the values were written directly, so there is nothing left to combine.
        if (totalSumBuffer == null) {
            assert totalWeightCorrections == null;
            assert containsOnlyUniqueDstIndices || copyMin || copyMax;
            return;
        }

        assert totalWeightCorrections != null;
        // putSrcValue sets the marker slot whenever any destination received a correction in this
        // pass.
        final boolean hasWeightCorrections = totalWeightCorrections[totalWeightCorrectionMarkerIndex] != 0.0;
        final int[] uniqueDstIndices = this.uniqueDstIndices;
        final int minDstIndex = this.minDstIndex;
        // A range end continues from the index following the previous entry
        int dstIndex = -1;
        // Without corrections, each sum is copied to its destination and its slot is zeroed.
        if (!hasWeightCorrections) {
            for (int n : uniqueDstIndices) {
                if (n >= 0) {
                    dstIndex = n;
                } else {
                    n = -n;
                }
                while (dstIndex <= n) {
                    final int totalSumIndex = dstIndex - minDstIndex;
                    dst[dstIndex++] = (float) totalSumBuffer[totalSumIndex];
                    totalSumBuffer[totalSumIndex] = 0;
                }
            }
        } else {
            // Clears the marker so the next pass starts without corrections.
            totalWeightCorrections[totalWeightCorrectionMarkerIndex] = 0;
            final double[] totalDstWeights = this.totalDstWeights;
            for (int n : uniqueDstIndices) {
                if (n >= 0) {
                    dstIndex = n;
                } else {
                    n = -n;
                }
                while (dstIndex <= n) {
                    final int totalSumIndex = dstIndex - minDstIndex;
                    final double weightCorrection = totalWeightCorrections[totalSumIndex];
                    // Zeroed as it is read, so the buffer is clean for the next pass.
                    totalWeightCorrections[totalSumIndex] = 0;

                    final double totalWeight = totalDstWeights[totalSumIndex];
                    // Share of the expected weight that actually contributed. For example, a total
                    // of 1 with a correction of -0.5 for a skipped NaN gives 0.5.
                    final double correctTotalWeight = totalWeight + weightCorrection;
                    final double fraction = correctTotalWeight / totalWeight;
                    // Practically no weight contributed, for example every entry was NaN and
                    // skipped, so the destination gets no value.
                    if (fraction < 1e-15) {
                        dst[dstIndex] = Float.NaN;
                    } else if (normalized) {
                        dst[dstIndex] = (float) (totalSumBuffer[totalSumIndex] / fraction);
                    } else {
                        // Unnormalized sums are written as summed.
                        dst[dstIndex] = (float) totalSumBuffer[totalSumIndex];
                    }
                    dstIndex++;

                    totalSumBuffer[totalSumIndex] = 0;
                }
            }
        }
    }

    private void putSrcValue(
            final int entryIndex,
            final float srcValue,
            final double weight,
            final boolean[] srcDoubtful,
            final int srcIndex,
            final float[] dst,
            final int dstIndex,
            final double[] totalSumBuffer,
            final double[] weightCorrectionsBuffer,
            final boolean[] backupEntryTriggeredBuffer,
            final boolean incrementValidationRuleCounters,
            final int[] valueCounter,
            final double[] missingValueCounter,
            final double[] doubtfulValueCounter,
            final double[] totalWeightCounter) {

        // The sign bit marks an entry used only as a backup.
        final boolean backupPoint = (dstIndex & 0x80000000) != 0;
        final int actualDstIndex = dstIndex & 0x7FFFFFFF;

        // One entry per destination: the weighted value is written directly, and no buffers,
        // backups or NaN skipping apply.
        if (containsOnlyUniqueDstIndices) {
            assert backupEntryIndices == null;
            assert !backupPoint;
            dst[actualDstIndex] = weight == 1 ? srcValue : (float) (weight * srcValue);
            if (!incrementValidationRuleCounters)
                return;
            incrementValidationRulesCounters(srcIndex, srcValue, weight, srcDoubtful, actualDstIndex,
                    valueCounter, missingValueCounter, doubtfulValueCounter, totalWeightCounter);
            return;
        }

        // An untriggered backup is ignored entirely, counters included. A triggered one consumes
        // its flag, so the buffer is clean for the next pass.
        if (backupPoint) {
            assert backupEntryTriggeredBuffer != null;
            assert uncompressedEntryCount == srcIndices.length;
            if (!backupEntryTriggeredBuffer[entryIndex])
                return;
            backupEntryTriggeredBuffer[entryIndex] = false;
        }

        int totalSumIndex = actualDstIndex - minDstIndex;
        final boolean srcNaN = Float.isNaN(srcValue);
        // Tried before the skip-NaN check so that a backup replaces a NaN whether or not skip-NaN
        // is on. Backups do not apply to min/max, which keeps no weight corrections.
        if (srcNaN && backupEntryTriggeredBuffer != null && !copyMax && !copyMin) {
            // Hands this value's place to the next untriggered backup in its chain.
            boolean successful = triggerBackupEntry(entryIndex, backupEntryTriggeredBuffer);
            if (successful) {
                // A NaN backup passes the role on. Its weight was never part of the total, so
                // there is nothing to correct.
                if (backupPoint)
                    return;
                // The primary's weight leaves the expected total, and the backup adds its own
                // weight back when it contributes. For example, -0.5 followed by +0.5 leaves the
                // fraction at 1.
                weightCorrectionsBuffer[totalSumIndex] -= weight;
                weightCorrectionsBuffer[totalWeightCorrectionMarkerIndex] = 1;
                return;
            }
        }

        // Reached by non-NaN values and by NaN values without an available backup, so the counters
        // see the value that is actually used.
        if (incrementValidationRuleCounters)
            incrementValidationRulesCounters(srcIndex, srcValue, weight, srcDoubtful, actualDstIndex,
                    valueCounter, missingValueCounter, doubtfulValueCounter, totalWeightCounter);


        // Min and max simply ignore the NaN. A backup's weight never counted toward the total, so
        // only a primary records a negative correction.
        if (skipNaN && srcNaN) {
            if (copyMax || copyMin)
                return;
            if (backupPoint)
                return;
            weightCorrectionsBuffer[totalSumIndex] -= weight;
            weightCorrectionsBuffer[totalWeightCorrectionMarkerIndex] = 1;
            return;
        }

        // A NaN destination, which is the initial value, always loses the comparison and is
        // replaced.
        if (copyMax) {
            if (srcValue < dst[actualDstIndex])
                return;
            dst[actualDstIndex] = srcValue;
            return;
        }

        if (copyMin) {
            if (srcValue > dst[actualDstIndex])
                return;
            dst[actualDstIndex] = srcValue;
            return;
        }

        // Without skipNaN, a NaN source makes the sum NaN.
        totalSumBuffer[totalSumIndex] += weight == 1 ? srcValue : weight * srcValue;

        // A contributing backup adds weight beyond totalDstWeights, which excludes backups, so it
        // is recorded as a positive correction.
        if (!backupPoint)
            return;
        weightCorrectionsBuffer[totalSumIndex] += weight;
        weightCorrectionsBuffer[totalWeightCorrectionMarkerIndex] = 1;
    }


    /**
     * Each counter is optional and indexed by destination. A NaN value counts as missing and, when
     * a doubtful counter exists, also as doubtful.
     */
    private static void incrementValidationRulesCounters(
            final int srcIndex,
            final float srcValue,
            final double weight,
            final boolean[] srcDoubtful,
            final int dstIndex,
            final int[] valueCounter,
            final double[] missingValueCounter,
            final double[] doubtfulValueCounter,
            final double[] totalWeightCounter) {

        if (srcDoubtful != null && doubtfulValueCounter != null && srcDoubtful[srcIndex])
            doubtfulValueCounter[dstIndex] += weight;

        if (missingValueCounter != null && Float.isNaN(srcValue)) {
            missingValueCounter[dstIndex] += weight;
            if (doubtfulValueCounter != null)
                doubtfulValueCounter[dstIndex] += weight;
        }

        // valueCounter counts entries, while the double counters sum weights.
        if (valueCounter != null)
            valueCounter[dstIndex]++;

        if (totalWeightCounter != null)
            totalWeightCounter[dstIndex] += weight;
    }


    /**
     * Rejects references past the end, backward references and self references (which covers any
     * negative value other than -1), and targets that toRanges would drop. It then checks each
     * chain.
     */
    private static void validateBackupEntries(final int[] srcIndices, final int[] dstIndices, final int[] backupEntryIndices) {
        if (backupEntryIndices == null)
            return;
        for (int i = 0; i < backupEntryIndices.length; i++) {
            final int backupEntryIndex = backupEntryIndices[i];
            if (backupEntryIndex == -1)
                continue;
            if (backupEntryIndex >= backupEntryIndices.length)
                throw new IllegalArgumentException("Backup entry index " + backupEntryIndex + " >= size");
            if (backupEntryIndex <= i)
                throw new IllegalArgumentException("Only forward references are allowed, backupEntryIndex " + backupEntryIndex + " <= entryIndex " + i);
            // toRanges drops such an entry, so the reference could not be renumbered.
            if (srcIndices[backupEntryIndex] == -1)
                throw new IllegalArgumentException("Backup for entry " + i + " points to src-less entry " + backupEntryIndex);
            if (dstIndices[backupEntryIndex] == -1)
                throw new IllegalArgumentException("Backup for entry " + i + " points to dst-less entry " + backupEntryIndex);
        }
        for (int i = 0; i < backupEntryIndices.length; i++) {
            if (backupEntryIndices[i] < 0)
                continue;
            checkBackupRecursion(dstIndices, backupEntryIndices, i);
        }
    }

    private static void checkBackupRecursion(int[] dstIndices, int[] backupEntryIndices, int entryIndex) {
        // Follows the chain for at most as many steps as there are entries. Every backup must
        // share the starting entry's destination, and a chain still running after that many steps
        // is reported as a cycle.
        int backupIndex = entryIndex;
        for (int i = 0, n = backupEntryIndices.length; i < n; i++) {
            backupIndex = backupEntryIndices[backupIndex];
            if (backupIndex == -1)
                return;
            if (dstIndices[backupIndex] != dstIndices[entryIndex])
                throw new IllegalArgumentException("All backup entries for entry " + entryIndex + " should have the same destination " + dstIndices[entryIndex]);
        }
        throw new IllegalArgumentException("Recursion detected in backup entries for " + entryIndex);
    }

    private boolean triggerBackupEntry(int entryIndex, boolean[] backupEntryTriggeredBuffer) {
        assert uncompressedEntryCount == srcIndices.length;
        // Walks the chain and marks the first backup not yet triggered, so a second NaN in the
        // chain moves on to the next backup. It returns false when the chain ends at -1.
        for (int i = 0, n = backupEntryIndices.length; i < n; i++) {
            entryIndex = backupEntryIndices[entryIndex];
            if (entryIndex == -1)
                return false;
            assert entryIndex > i;
            if (backupEntryTriggeredBuffer[entryIndex])
                continue;
            backupEntryTriggeredBuffer[entryIndex] = true;
            return true;
        }
        throw new RuntimeException("Recursion detected");
    }

    private void copy(
            final byte[] src,
            final float[] dst,
            final NumberType srcNumberType,
            final ByteOrder byteOrder,
            final float resolution,
            final float offSet,
            final int missingValue,
            final int[] valueCounter,
            final double[] missingValuesCounter,
            final double[] totalWeightCounter) {

        if (src == null)
            throw new IllegalArgumentException("src == null");
        if (dst == null)
            throw new IllegalArgumentException("dst == null");

        if (src.length < (maxSrcIndex + 1) * srcNumberType.getSize())
            throw new IllegalArgumentException("src.length < getMinSrcSize()");
        if (dst.length < maxDstIndex + 1)
            throw new IllegalArgumentException("dst.length < getMinDstSize()");

        // FLOAT data is read as raw floats in the given byte order; resolution, offset and missing
        // value are not applied.
        if (srcNumberType == NumberType.FLOAT) {
            copy(src, dst, byteOrder, valueCounter, missingValuesCounter, totalWeightCounter);
            return;
        }

        // The integer types are only decoded big-endian.
        if (byteOrder != ByteOrder.BIG_ENDIAN)
            throw new IllegalArgumentException("unsupported byte order " + byteOrder);

        if (!containsOnlyUniqueDstIndices)
            // TODO: might be more efficient to let copy start with a NaN dst array, then postProcess write 0's.
            setValues(dst, uniqueDstIndices, (copyMax || copyMin) ? Float.NaN : 0); // Initialize unique dst values to 0, or NaN for copyMin/copyMax

        final double[] totalSumBuffer = getTotalSumBuffer();
        final double[] totalWeightCorrectionsBuffer = getTotalWeightCorrectionsBuffer();
        final boolean[] backupEntryTriggeredBuffer = getBackupEntryTriggeredBuffer();
        final float reciprocalResolution = MathUtils.getReciprocalResolution(resolution);
        // The offset scaled by the same divider that raw values are divided by.
        final float intOffset = offSet * reciprocalResolution;
        // Use the integer offset variant only when the offset values stay within the int range
        if (-2.1474836E09F < intOffset - srcNumberType.getMinAllowedValue() && intOffset + srcNumberType.getMaxAllowedValue() < 2.1474836E09F) {
            // The integer variant adds the rounded scaled offset to the raw value before a single
            // division. For example, divider 100 and offset 1.5 give intOffset 150, so raw 25
            // becomes (150 + 25) / 100 = 1.75, the same as 1.5 + 25 / 100 in the float variant.
            copy(
                    src, dst,
                    srcNumberType, reciprocalResolution, MathUtils.round(intOffset), missingValue,
                    totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                    valueCounter, missingValuesCounter, totalWeightCounter);
        } else {
            copy(
                    src, dst,
                    srcNumberType, reciprocalResolution, offSet, missingValue,
                    totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                    valueCounter, missingValuesCounter, totalWeightCounter);
        }
        // Runs after whichever variant was chosen, to write the sums and clear the buffers.
        postProcess(dst, totalSumBuffer, totalWeightCorrectionsBuffer);
    }

    /**
     * Decodes each big-endian integer type and turns a raw value equal to missingValue into NaN,
     * and any other into offSet + raw / divider, before passing it to putSrcValue. Ranges are
     * walked as in the float copy.
     */
    private void copy(
            final byte[] src,
            final float[] dst,
            final NumberType srcNumberType,
            final float divider,
            final float offSet,
            final int missingValue,
            final double[] totalSumBuffer,
            final double[] totalWeightsCorrectionsBuffer,
            final boolean[] backupEntryTriggeredBuffer,
            final int[] valueCounter,
            final double[] missingValuesCounter,
            final double[] totalWeightCounter) {

        final boolean incrementValidationRuleCounters = valueCounter != null || missingValuesCounter != null || totalWeightCounter != null;
        float value;

        int entryIndex = 0;
        int srcIndex = -1;
        int dstIndex = -1;
        final int[] srcIndices = this.srcIndices;
        final int[] dstIndicesWithBackupFlag = this.dstIndicesWithBackupFlag;
        final double[] weights = this.weights;
        switch (srcNumberType) {
            case INT8: {
                // The missing value is narrowed to the signed type, so 255 becomes byte -1 and
                // matches the raw byte.
                byte byteMissingValue = (byte) missingValue;
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    while (srcIndex <= n) {
                        // One byte per value, indexed directly by srcIndex.
                        final byte v = src[srcIndex];
                        value = v == byteMissingValue ? Float.NaN : offSet + v / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightsCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValuesCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            }
            case UINT8:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    while (srcIndex <= n) {
                        // Masked to 0..255 before it is compared with the int missing value.
                        final int v = src[srcIndex] & 0xFF;
                        value = v == missingValue ? Float.NaN : offSet + v / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightsCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValuesCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            case INT16: {
                short shortMissingValue = (short) missingValue;
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 2; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        // Cast to short to restore the sign of the 16-bit value.
                        final short v = (short) ((ch1 << 8) + (ch2 << 0));
                        value = v == shortMissingValue ? Float.NaN : offSet + v / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightsCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValuesCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            }
            case UINT16:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 2; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final int v = (ch1 << 8) + (ch2 << 0);
                        value = v == missingValue ? Float.NaN : offSet + v / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightsCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValuesCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            case UINT24:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 3; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final int ch3 = src[j++] & 0xFF;
                        // Three bytes per value, read as unsigned.
                        final int v = (ch1 << 16) + (ch2 << 8) + (ch3 << 0);
                        value = v == missingValue ? Float.NaN : offSet + v / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightsCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValuesCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            case INT32:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 4; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final int ch3 = src[j++] & 0xFF;
                        final int ch4 = src[j++] & 0xFF;
                        // Four bytes assembled into a signed int.
                        final int v = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                        value = v == missingValue ? Float.NaN : offSet + v / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightsCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValuesCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            case UINT32:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 4; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final int ch3 = src[j++] & 0xFF;
                        final int ch4 = src[j++] & 0xFF;
                        final int v = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                        // The missing value is matched on the same 32 bits as a signed int, while
                        // the value itself is widened to long so it is read unsigned.
                        value = v == missingValue ? Float.NaN : offSet + (v & 0xFFFFFFFFL) / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightsCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValuesCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            default:
                throw new IllegalArgumentException("unsupported number type " + srcNumberType);
        }
    }

    /**
     * Same decoding, but value = (intOffset + raw) / divider. The caller only chooses it when
     * intOffset stays within int range together with the type's allowed values.
     */
    private void copy(
            final byte[] src,
            final float[] dst,
            final NumberType srcNumberType,
            final float divider,
            final int intOffset,
            final int missingValue,
            final double[] totalSumBuffer,
            final double[] totalWeightCorrectionsBuffer,
            final boolean[] backupEntryTriggeredBuffer,
            final int[] valueCounter,
            final double[] missingValueCounter,
            final double[] totalWeightCounter) {

        final boolean incrementValidationRuleCounters = valueCounter != null || missingValueCounter != null || totalWeightCounter != null;
        float value;

        int entryIndex = 0;
        int srcIndex = -1;
        int dstIndex = -1;
        final int[] srcIndices = this.srcIndices;
        final int[] dstIndicesWithBackupFlag = this.dstIndicesWithBackupFlag;
        final double[] weights = this.weights;
        switch (srcNumberType) {
            case INT8: {
                byte byteMissingValue = (byte) missingValue;
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    while (srcIndex <= n) {
                        final byte v = src[srcIndex];
                        // The int addition comes before the division, so the offset and the raw
                        // value are combined exactly.
                        value = v == byteMissingValue ? Float.NaN : (intOffset + v) / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValueCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            }
            case UINT8:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    while (srcIndex <= n) {
                        final int v = src[srcIndex] & 0xFF;
                        value = v == missingValue ? Float.NaN : (intOffset + v) / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValueCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            case INT16: {
                short shortMissingValue = (short) missingValue;
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 2; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final short v = (short) ((ch1 << 8) + (ch2 << 0));
                        value = v == shortMissingValue ? Float.NaN : (intOffset + v) / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValueCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            }
            case UINT16:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 2; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final int v = (ch1 << 8) + (ch2 << 0);
                        value = v == missingValue ? Float.NaN : (intOffset + v) / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValueCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            case UINT24:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 3; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final int ch3 = src[j++] & 0xFF;
                        final int v = (ch1 << 16) + (ch2 << 8) + (ch3 << 0);
                        value = v == missingValue ? Float.NaN : (intOffset + v) / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValueCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            case INT32:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 4; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final int ch3 = src[j++] & 0xFF;
                        final int ch4 = src[j++] & 0xFF;
                        final int v = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                        value = v == missingValue ? Float.NaN : (intOffset + v) / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters,
                                valueCounter, missingValueCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            case UINT32:
                for (int i = 0; i < srcIndices.length; i++) {
                    final double weight = weights == null ? 1 : weights[i];
                    int n = srcIndices[i];
                    if (n >= 0) {
                        srcIndex = n;
                        dstIndex = dstIndicesWithBackupFlag[i];
                    } else n = -n;
                    for (int j = srcIndex * 4; srcIndex <= n; ) {
                        final int ch1 = src[j++] & 0xFF;
                        final int ch2 = src[j++] & 0xFF;
                        final int ch3 = src[j++] & 0xFF;
                        final int ch4 = src[j++] & 0xFF;
                        final int v = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                        // Long addition keeps raw values above Integer.MAX_VALUE positive.
                        value = v == missingValue ? Float.NaN : (intOffset + (v & 0xFFFFFFFFL)) / divider;
                        putSrcValue(entryIndex++, value, weight, null, srcIndex++, dst, dstIndex++,
                                totalSumBuffer, totalWeightCorrectionsBuffer, backupEntryTriggeredBuffer,
                                incrementValidationRuleCounters, valueCounter, missingValueCounter, null, totalWeightCounter);
                    }
                }
                assert entryIndex == uncompressedEntryCount;
                return;
            default:
                throw new IllegalArgumentException("unsupported number type " + srcNumberType);
        }
    }


    /**
     * Returns the distinct indices of a range-form array as sorted ranges.
     */
    private static int[] getUniqueAscendingIndices(final int[] ranges, final int minIndex, final int maxIndex, final boolean containsBackupFlag) {
        if (ranges.length == 0)
            return IntArrayUtils.EMPTY_ARRAY;
        // A single possible index needs no scan.
        if (minIndex == maxIndex)
            return new int[]{minIndex};
        // Ranges that are already ascending are returned as the same array, and callers detect
        // that by reference.
        if (!containsBackupFlag && IntArrayUtils.isAscendingIgnoreSign(ranges))
            return ranges;

        // Marks every index present, relative to minIndex, and then rebuilds the ranges with
        // toRanges.
        final boolean[] exists = new boolean[maxIndex - minIndex + 1];
        int index;
        int lastIndex = -1;
        for (int range : ranges) {
            index = range;
            // The backup flag bit is masked off.
            if (containsBackupFlag)
                index &= 0x7FFFFFFF;
            if (index >= 0) {
                lastIndex = index - minIndex;
                exists[lastIndex] = true;
            } else {
                // A range end fills the indices from the previous start plus one up to n.
                final int n = -index - minIndex;
                for (int j = lastIndex + 1; j <= n; j++)
                    exists[j] = true;
            }
        }
        return toRanges(minIndex, exists);
    }

    /**
     * Sums weights per destination over range-form arrays. For example, destinations [3, -5] with
     * weights [1, 2] give 1 at 3 and 2 each at 4 and 5.
     */
    private static double[] getTotalDstWeights(double[] weights, int[] dstIndices, int minDstIndex, int maxDstIndex, boolean hasBackupStations) {

        if (dstIndices.length == 0)
            return DoubleArrayUtils.EMPTY_ARRAY;

        assert minDstIndex != -1;
        assert maxDstIndex != -1;

        final double[] res = new double[maxDstIndex - minDstIndex + 1];
        for (int i = 0, lastDstIndex = -1; i < dstIndices.length; i++) {
            final int dstIndex = dstIndices[i];
            double weight = weights == null ? 1 : weights[i];
            // A negative value is a range end only when no backup flags exist. With flags, a
            // negative value is a flagged backup and is skipped by the next test.
            if (dstIndex < 0 && !hasBackupStations) {
                final int n = -dstIndex;
                for (int j = lastDstIndex + 1; j <= n; j++)
                    res[j - minDstIndex] += weight;
            } else if ((dstIndex & 0x80000000) == 0) {
                res[dstIndex - minDstIndex] += weight;
                lastDstIndex = dstIndex;
            }
        }
        return res;
    }

    private static int[] reindex(final int[] srcIndices, final int[] uniqueSrcIndices) {
        // Positions come from a binary search over the expanded, ascending distinct sources, where
        // every source is present.
        int[] res = new int[srcIndices.length];
        for (int i = 0; i < res.length; i++) {
            final int index = Arrays.binarySearch(uniqueSrcIndices, srcIndices[i]);
            assert index >= 0;
            res[i] = index;
        }
        return res;
    }

    private static int[] getUnmappableDstIndices(final int[] srcIndices, final int[] dstIndices, final int dstMinIndex, final int dstMaxIndex) {

        if (dstIndices.length == 0)
            return IntArrayUtils.EMPTY_ARRAY;
        if (!IntArrayUtils.contains(srcIndices, -1)) // Fast escape
            return IntArrayUtils.EMPTY_ARRAY;

        // First marks destinations reached by a -1 source, then clears those reached by any real
        // source, so the result does not depend on entry order.
        final boolean[] unmappable = new boolean[dstMaxIndex - dstMinIndex + 1];
        for (int i = 0; i < dstIndices.length; i++) {
            if (srcIndices[i] == -1) {
                final int dstIndex = dstIndices[i];
                // Entries whose destination is -1 have no target at all.
                if (dstIndex != -1)
                    unmappable[dstIndex - dstMinIndex] = true;
            }
        }

        for (int i = 0; i < dstIndices.length; i++) {
            if (srcIndices[i] != -1) {
                final int dstIndex = dstIndices[i];
                if (dstIndex != -1)
                    unmappable[dstIndex - dstMinIndex] = false;
            }
        }

        return toRanges(dstMinIndex, unmappable);
    }

    /**
     * Encodes the set mask positions, shifted by offset, as ranges: a single index stays as it is,
     * a pair becomes two starts, and three or more become the start followed by minus the end. For
     * example, offset 10 and mask TTTFTTFT give [10, -12, 14, 15, 17].
     */
    private static int[] toRanges(final int offset, final boolean[] mask) {

        int blockSize = 0, lastIndex = -1, k = 0, i = 0;
        final int[] res = new int[getCompressedSize(mask)];

        for (boolean b : mask) {

            if (!b) { // No data
                // Closes a block: three or more positions get a range end, and two get their
                // second index.
                if (blockSize > 2)
                    res[k++] = -(lastIndex + blockSize - 1);
                if (blockSize == 2)
                    res[k++] = lastIndex + 1;
                blockSize = 0;
                i++;
                continue;
            }
            blockSize++;

            // Only the first position of a block is written when it is met.
            if (blockSize <= 1) {
                lastIndex = offset + i;
                res[k++] = lastIndex;
            }
            i++;
        }

        // Closes a block that runs to the end of the mask.
        if (blockSize > 2)
            res[k++] = -(lastIndex + blockSize - 1);
        if (blockSize == 2)
            res[k++] = lastIndex + 1;


        assert res.length == k;
        return res;
    }

    /**
     * Each block of set values takes min(length, 2) slots. For example, TTTFTTFT needs 2 + 2 + 1 =
     * 5.
     */
    private static int getCompressedSize(boolean[] mask) {

        int res = 0;

        for (int i = 0, blockSize = 0; i < mask.length; i++) {
            final boolean b = mask[i];
            if (!b) { // No data
                blockSize = 0;
                continue;
            }
            blockSize++;
            if (blockSize <= 2) {
                res++;
            }
        }

        return res;
    }

    /**
     * Returns a new array with the weight of every uncompressed entry; a run repeats the weight of
     * its compressed entry.
     */
    private double[] expandWeights() {
        if (weights == null)
            return null;
        final double[] res = new double[uncompressedEntryCount];
        for (int i = 0, j = 0, lastSrcIndex = 0; i < srcIndices.length; i++) {
            final int n = srcIndices[i];
            // A range end covers the sources from the previous value plus one up to -n. For
            // example, sources [5, -8] with weights [a, b] give [a, b, b, b].
            final int end = n >= 0 ? j + 1 : j + -n - lastSrcIndex;
            Arrays.fill(res, j, end, weights[i]);
            j = end;
            lastSrcIndex = n;
        }
        return res;
    }

    /**
     * Expands range form to one value per entry, for example [10, -12, 14] to [10, 11, 12, 14].
     */
    private static int[] expand(final int[] ranges, final boolean containsBackupFlag) {
        if (ranges.length == 0)
            return IntArrayUtils.EMPTY_ARRAY;
        // Arrays with backup flags are never merged, so they are already expanded.
        if (containsBackupFlag)
            return ranges;
        final int count = count(ranges, false);
        // With no range ends the same array is returned.
        if (count == ranges.length)
            return ranges;
        int[] res = new int[count];
        int index;
        int lastIndex = ranges[0]; // Can be -1
        int k = 0;
        res[k++] = lastIndex;
        for (int i = 1; i < ranges.length; i++) {
            index = ranges[i];
            if (index >= 0) {
                lastIndex = index;
                res[k++] = index;
            } else {
                final int n = -index;
                for (int j = lastIndex + 1; j <= n; j++)
                    res[k++] = j;
            }
        }
        return res;
    }

    /**
     * Number of values after expansion. For example, [10, -12, 14, 15] counts 1 + 2 + 1 + 1 = 5.
     */
    private static int count(final int[] ranges, final boolean containsBackupFlag) {
        if (ranges.length == 0)
            return 0;
        // With backup flags the arrays are uncompressed, so the length is the count.
        if (containsBackupFlag) {
            return ranges.length;
        }
        int lastIndex = ranges[0];
        int res = 1;
        for (int i = 1; i < ranges.length; i++) {
            int index = ranges[i];
            if (index >= 0) {
                res++;
            } else {
                res += -index - lastIndex;
            }
            lastIndex = index;
        }
        return res;
    }

    /**
     * Compacts parallel entry arrays in place and returns the new length. It drops entries whose
     * source or destination is -1 and merges runs where both indices step by one with equal
     * weight. Backups disable merging, and their references are renumbered to the compacted
     * positions.
     */
    private static int toRanges(final int[] srcIndices, int[] dstIndices, double[] weights, int[] backupEntryIndices) {
        assert srcIndices.length == dstIndices.length;
        assert weights == null || weights.length == srcIndices.length;
        assert backupEntryIndices == null || backupEntryIndices.length == srcIndices.length;
        int res = 0;
        int srcIndex;
        int dstIndex;
        double weight;
        // Maps each old position to its new position, or to -1 for a dropped entry.
        final int[] newEntryIndices = backupEntryIndices == null ? null : new int[backupEntryIndices.length];
        int lastSrcIndex = -1;
        int lastDstIndex = -1;
        // NaN equals nothing, so the first entry can never merge with a previous one.
        double lastWeight = Double.NaN;
        int startSrcIndex = -1;

        for (int i = 0; i < srcIndices.length; i++) {

            srcIndex = srcIndices[i];
            dstIndex = dstIndices[i];
            weight = weights == null ? 1 : weights[i];

            // Filter out unmappable points
            if (srcIndex == -1 || dstIndex == -1) {
                if (newEntryIndices != null)
                    newEntryIndices[i] = -1;
                continue;
            }

            // Merge ranges when possible
            if (lastSrcIndex != -1 && srcIndex == lastSrcIndex + 1 && dstIndex == lastDstIndex + 1 && backupEntryIndices == null && weight == lastWeight) {
                if (startSrcIndex == -1) {
                    startSrcIndex = lastSrcIndex;
                }
                lastSrcIndex = srcIndex;
                lastDstIndex = dstIndex;
                continue;
            }

            if (startSrcIndex != -1) {
                // A run of two is stored as two starts; longer runs store the negated last source
                // and destination.
                if (lastSrcIndex == startSrcIndex + 1) {
                    srcIndices[res] = lastSrcIndex;
                    dstIndices[res] = lastDstIndex;
                } else {
                    srcIndices[res] = -lastSrcIndex;
                    dstIndices[res] = -lastDstIndex;
                }
                if (weights != null)
                    weights[res] = lastWeight;
                res++;
                startSrcIndex = -1;
            }

            // Entries only move left because res never exceeds i, so writing in place never
            // overwrites an unread entry.
            if (i != res) {
                assert res < i;
                srcIndices[res] = srcIndex;
                dstIndices[res] = dstIndex;
                if (weights != null)
                    weights[res] = weights[i];
                if (backupEntryIndices != null)
                    backupEntryIndices[res] = backupEntryIndices[i];
            }
            if (newEntryIndices != null)
                newEntryIndices[i] = res;

            lastSrcIndex = srcIndex;
            lastDstIndex = dstIndex;
            lastWeight = weight;
            res++;
        }

        // Flushes a run still open at the end of the input.
        if (startSrcIndex != -1) {
            if (lastSrcIndex == startSrcIndex + 1) {
                srcIndices[res] = lastSrcIndex;
                dstIndices[res] = lastDstIndex;
            } else {
                srcIndices[res] = -lastSrcIndex;
                dstIndices[res] = -lastDstIndex;
            }
            if (weights != null)
                weights[res] = lastWeight;
            res++;
        }

        if (backupEntryIndices == null)
            return res;

        // Nothing moved, so the references are still valid.
        if (res == backupEntryIndices.length)
            return res;

        // Renumbers references after compaction. For example, a reference to old entry 5 becomes 3
        // when two earlier entries were dropped.
        for (int i = 0; i < res; i++) {
            final int index = backupEntryIndices[i];
            if (index != -1)
                backupEntryIndices[i] = newEntryIndices[index];
        }
        assert IntArrayUtils.max(backupEntryIndices, 0, res) <= res;

        return res;
    }

    private static void switchOnFirstBitForBackupStations(int[] dstIndices, int[] backupEntryIndices) {

        // Sets the sign bit on the destination of every entry referenced as a backup. It runs on
        // compacted arrays, whose references have already been renumbered.
        if (backupEntryIndices == null)
            return;

        for (int backupIndex : backupEntryIndices) {
            if (backupIndex == -1) {
                continue;
            }
            assert dstIndices[backupIndex] != -1;
            dstIndices[backupIndex] |= 0x80000000;
        }
    }


    // MemorySizeProvider

    @Override
    public long getMemorySize() {
        // Counts this map, its arrays and every cached derived map once.
        return getMemorySize(null);
    }

    private long getMemorySize(IndexMap parent) {

        // Counts only the arrays not shared with the parent, because derived maps reuse their
        // parent's arrays. The crossed source/destination checks cover an inverse, which swaps the
        // two.
        if (parent == this)
            return 0;

        long res = SHALLOW_MEMORY_SIZE;
        if (parent == null || (srcIndices != parent.srcIndices && srcIndices != parent.dstIndicesWithBackupFlag))
            res += MemorySizeUtils.sizeOf(srcIndices);
        if (parent == null || (dstIndicesWithBackupFlag != parent.dstIndicesWithBackupFlag && dstIndicesWithBackupFlag != parent.srcIndices))
            res += MemorySizeUtils.sizeOf(dstIndicesWithBackupFlag);
        if (parent == null || weights != parent.weights)
            res += MemorySizeUtils.sizeOf(weights);
        if (parent == null || backupEntryIndices != parent.backupEntryIndices)
            res += MemorySizeUtils.sizeOf(backupEntryIndices);

        if (parent == null || unmappableDstIndices != parent.unmappableDstIndices)
            res += MemorySizeUtils.sizeOf(unmappableDstIndices);

        // A unique array that is the entry array itself has already been counted.
        if (uniqueSrcIndices != srcIndices && (parent == null || uniqueSrcIndices != parent.uniqueSrcIndices))
            res += MemorySizeUtils.sizeOf(uniqueSrcIndices);
        if (uniqueDstIndices != dstIndicesWithBackupFlag && (parent == null || uniqueDstIndices != parent.uniqueDstIndices))
            res += MemorySizeUtils.sizeOf(uniqueDstIndices);

        if (parent == null || totalDstWeights != parent.totalDstWeights)
            res += MemorySizeUtils.sizeOf(totalDstWeights);

        // Derived maps are measured with this map as their parent, so shared arrays are not
        // counted twice; their own cached maps are included as well.
        if (normalizedIndexMap != null && (parent == null || normalizedIndexMap != parent.normalizedIndexMap))
            res += normalizedIndexMap.getMemorySize(this);
        if (skipNaNIndexMap != null && (parent == null || skipNaNIndexMap != parent.skipNaNIndexMap))
            res += skipNaNIndexMap.getMemorySize(this);
        if (reindexedIndexMap != null && (parent == null || reindexedIndexMap != parent.reindexedIndexMap))
            res += reindexedIndexMap.getMemorySize(this);
        if (inverseIndexMap != null && (parent == null || inverseIndexMap != parent.inverseIndexMap))
            res += inverseIndexMap.getMemorySize(this);
        if (copyMaxIndexMap != null && (parent == null || copyMaxIndexMap != parent.copyMaxIndexMap))
            res += copyMaxIndexMap.getMemorySize(this);
        if (copyMinIndexMap != null && (parent == null || copyMinIndexMap != parent.copyMinIndexMap))
            res += copyMinIndexMap.getMemorySize(this);
        if (uncompressedIndexMap != null && (parent == null || uncompressedIndexMap != parent.uncompressedIndexMap))
            res += uncompressedIndexMap.getMemorySize(this);

        return res;
    }


    public IndexMap remapSrcIndices(IndexMap remap) {
        // Translates this map's sources through remap: a source that remap maps gets remap's
        // destination, and any other becomes -1. Destinations, weights and backups are kept, and
        // results are cached per remap.
        if (remap == null)
            throw new IllegalArgumentException("remap == null");
        if (!remap.containsOnlyUniqueDstIndices)
            throw new IllegalArgumentException("!remap.containsOnlyUniqueDstIndices");
        // Ascending remap sources allow the binary search with a moving hint below.
        if (!IntArrayUtils.isAscendingIgnoreSign(remap.srcIndices))
            throw new IllegalArgumentException("IntArrayUtils.isAscendingIgnoreSign(remap.srcIndices)");

        Cache<IndexMap, IndexMap> cache = remapCache;
        if (cache != null) {
            IndexMap res = cache.get(remap);
            if (res != null)
                return res;
        }

        final int[] srcIndices = expand(this.srcIndices, false);
        final int[] dstIndicesWithBackupFlag = expand(this.dstIndicesWithBackupFlag, backupEntryIndices != null);
        // This map's own unmappable destinations are added as entries with source -1.
        final int[] unmappableDstIndices = getUncompressed().unmappableDstIndices;
        final int size = srcIndices.length + unmappableDstIndices.length;

        final int[] remapSrcIndices = expand(remap.srcIndices, false);
        final int[] remapDstIndices = expand(remap.dstIndicesWithBackupFlag, remap.backupEntryIndices != null);

        // The constructor compacts and flags its arrays in place, so it gets new ones, without the
        // backup flags.
        int[] newSrcIndices = new int[size];
        int[] newDstIndices = new int[size];
        // Backup references keep their positions; the appended unmappable entries get -1 below.
        int[] newBackupEntryIndices = backupEntryIndices == null ? null : Arrays.copyOf(backupEntryIndices, size);
        for (int i = 0, index = -1; i < srcIndices.length; i++) {
            index = IntArrayUtils.binarySearch(remapSrcIndices, 0, remapSrcIndices.length, srcIndices[i], index);
            // A source missing from remap gives -1, so the constructor drops the entry and lists
            // its destination as unmappable if nothing else reaches it. A dropped entry that
            // another entry uses as its backup fails the constructor's validation.
            newSrcIndices[i] = index < 0 ? -1 : remapDstIndices[index];
            newDstIndices[i] = dstIndicesWithBackupFlag[i] & 0x7FFFFFFF;
        }
        for (int i = srcIndices.length; i < size; i++) {
            newSrcIndices[i] = -1;
            newDstIndices[i] = unmappableDstIndices[i - srcIndices.length];
            if (newBackupEntryIndices != null)
                newBackupEntryIndices[i] = -1;
        }

        if (cache == null) {
            cache = new Cache<IndexMap, IndexMap>();
            remapCache = cache;
        }

        // Weights are padded with zeros for the appended entries, which the constructor drops
        // anyway because their source is -1.
        IndexMap res = new IndexMap(newSrcIndices, newDstIndices, weights == null ? null : Arrays.copyOf(expandWeights(), size), newBackupEntryIndices, normalized, skipNaN, copyMin, copyMax);

        // Stored together with its memory size.
        return cache.cache(remap, res, res.getMemorySize());
    }

    private static void setValues(float[] array, int[] ranges, float value) {
        // Writes value at every index listed in range form. For example, [3, -5, 8] sets 3, 4, 5
        // and 8.
        int index;
        int lastIndex = -1;
        for (int r : ranges) {
            index = r;
            if (index >= 0) {
                array[index] = value;
                lastIndex = index;
            } else {
                for (int j = lastIndex + 1, n = r; j <= -n; j++) {
                    array[j] = value;
                }
            }
        }
    }

    public IndexMap getSortedByDestination() {
        // Orders entries by destination, then primaries before backups, then heavier weight first,
        // then source, then original position.
        int size = size();
        // Boxed so that Arrays.sort can use a comparator.
        Integer[] sortedEntryIndices = IntArrayUtils.box(IntArrayUtils.create(0, size - 1));
        Comparator<Integer> comparator = (aBox, bBox) -> {
            int a = aBox;
            int b = bBox;
            int aDstIndex = getDstIndex(a);
            int bDstIndex = getDstIndex(b);
            if (aDstIndex < bDstIndex)
                return -1;
            if (aDstIndex > bDstIndex)
                return 1;
            boolean aBackup = isBackupEntry(a);
            boolean bBackup = isBackupEntry(b);
            if (aBackup && !bBackup)
                return 1;
            if (bBackup && !aBackup)
                return -1;
            double aWeight = getWeight(a);
            double bWeight = getWeight(b);
            if (aWeight < bWeight)
                return 1;
            if (aWeight > bWeight)
                return -1;
            int aSrcIndex = getSrcIndex(a);
            int bSrcIndex = getSrcIndex(b);
            if (aSrcIndex < bSrcIndex)
                return -1;
            if (aSrcIndex > bSrcIndex)
                return 1;
            if (a < b)
                return -1;
            if (b > a)
                return 1;
            return 0;
        };
        Arrays.sort(sortedEntryIndices, comparator);
        int[] srcIndices = new int[size];
        int[] dstIndicesWithBackupFlag = new int[size];
        double[] weights = this.weights == null ? null : new double[size];
        int[] backupEntryIndices;
        IntIntMap map;
        if (this.backupEntryIndices == null) {
            backupEntryIndices = null;
            map = null;
        } else {
            backupEntryIndices = new int[size];
            // Maps each old entry position to its new position, for rewriting backup references.
            map = new IntIntMap(size);
            for (int i = 0; i < sortedEntryIndices.length; i++) {
                int j = sortedEntryIndices[i];
                map.put(j, i, -1);
            }
        }
        for (int i = 0; i < size; i++) {
            int oldEntryIndex = sortedEntryIndices[i];
            srcIndices[i] = getSrcIndex(oldEntryIndex);
            int dstIndex = getDstIndex(oldEntryIndex);
            // The backup flag moves with its entry.
            dstIndicesWithBackupFlag[i] = isBackupEntry(oldEntryIndex) ? dstIndex | 0x80000000 : dstIndex;
            if (weights != null)
                weights[i] = getUncompressed().weights[oldEntryIndex];
            if (backupEntryIndices != null) {
                int oldBackupIndex = this.backupEntryIndices[oldEntryIndex];
                backupEntryIndices[i] = oldBackupIndex == -1 ? -1 : map.get(oldBackupIndex, -1);
            }
        }

        // Entries are stored uncompressed, while the unique, unmappable and total arrays are
        // reused from this map, because reordering does not change them.
        return new IndexMap(
                srcIndices,
                dstIndicesWithBackupFlag,
                weights,
                backupEntryIndices,
                unmappableDstIndices,
                uncompressedEntryCount,
                minSrcIndex,
                maxSrcIndex,
                minDstIndex,
                maxDstIndex,
                uniqueSrcIndices,
                uniqueDstIndices,
                totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized,
                skipNaN,
                copyMin,
                copyMax);
    }

    @Override
    public String toString() {
        List res = new ArrayList();
        // Starts with the number of stored (compressed) entries, followed by the flags that apply,
        // joined with spaces.
        res.add(srcIndices.length);
        if (containsOnlyUniqueDstIndices)
            res.add("containsOnlyUniqueDstIndices");
        if (weights != null)
            res.add("containsWeights");
        if (backupEntryIndices != null)
            res.add("containsBackupEntries");
        if (unmappableDstIndices.length > 0)
            res.add("containsUnmappables");
        if (normalized)
            res.add("normalized");
        if (skipNaN)
            res.add("skipNaN");
        if (copyMax)
            res.add("copyMax");
        if (copyMin)
            res.add("copyMin");
        return TextUtils.join(res, ' ');
    }
}

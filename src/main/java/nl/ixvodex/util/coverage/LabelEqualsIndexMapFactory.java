/*
 * Builds and caches, for each (src, dst) pair, an IndexMap that gives each dst index the src index
 * whose label matches, using whatever src.indexOfLabel returns.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Cache;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.IndexMap;

public final class LabelEqualsIndexMapFactory {
    public static final Cache<CompoundKey<Geometry, Geometry>, IndexMap> CACHE = new Cache<>();

    private LabelEqualsIndexMapFactory() {
    }

    public static IndexMap create(Geometry src, Geometry dst) {
        // The key is only the two geometries, so one cached map serves every call with the same
        // pair.
        CompoundKey<Geometry, Geometry> key = new CompoundKey<>(src, dst);
        IndexMap res = CACHE.get(key);
        if (res != null) return res;
        int[] srcIndices = new int[dst.size()];
        for (int i = 0, n = dst.size(); i < n; i++)
            srcIndices[i] = src.indexOfLabel(dst.getLabel(i));
        res = new IndexMap(srcIndices);
        return CACHE.cache(key, res, res.getMemorySize());
    }
}

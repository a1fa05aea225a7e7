/*
 * Builds and caches an IndexMap that carries values from the cells of a source profile to the
 * cells of a destination profile by matching chainages. For each destination cell, a binary search
 * over the source chainages yields one of three cases. An exact match gives one entry with weight
 * 1. A chainage between two source cells gives two linearly weighted entries. A chainage before
 * the first or after the last source cell gives one entry with source index -1. The arrays are
 * then trimmed, and the map is stored in the shared cache, weighted by its memory size.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Cache;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;

public final class LinearChainageInterpolationIndexMapFactory {
  /**
   * Shared cache keyed by the (source, destination) pair, so a repeated request returns the stored
   * map without recomputing it.
   */
  public static final Cache<CompoundKey<Geometry, Geometry>, IndexMap> CACHE = new Cache<CompoundKey<Geometry, Geometry>, IndexMap>();

  private LinearChainageInterpolationIndexMapFactory() {
  }

  public static IndexMap create(ProfileGeometry src, ProfileGeometry dst) {
    CompoundKey<Geometry, Geometry> key = new CompoundKey<Geometry, Geometry>(src, dst);
    IndexMap res = CACHE.get(key);
    if (res != null) return res;

    // produce maps without clipping
    int[] srcIndices = new int[dst.size() * 2]; // large enough for worst case, clipped later with IntArrayUtils.resize
    int[] dstIndices = new int[dst.size() * 2];
    double[] weights = new double[dst.size() * 2];
    // Each search gets the previous result back as a hint; the starting value is 0.
    int binarySearchResult = 0;
    int j = 0;
    int n = dst.size();
    for (int i = 0; i < n; i++) {
      double chainage = dst.getChainage(i);

      binarySearchResult = src.binarySearchChainage(chainage, binarySearchResult);
      if (binarySearchResult >= 0) {
        srcIndices[j] = binarySearchResult;
        dstIndices[j] = i;
        weights[j] = 1.0;
        j++;
      } else {
        // insertion point
        int insertionPoint = -(binarySearchResult + 1);
        if (insertionPoint == 0 || insertionPoint == src.size()) {
          // outside the source chainage range; source index set to -1
          srcIndices[j] = -1;
          dstIndices[j] = i;
          j++;
        } else {
          double start = src.getChainage(insertionPoint - 1);
          double end = src.getChainage(insertionPoint);
          double width = end - start;

          srcIndices[j] = insertionPoint - 1;
          dstIndices[j] = i;
          // Example: source chainages 10 and 20 with a target of 12.5 give a width of 10, a weight
          // of (20 - 12.5) / 10 = 0.75 on the lower cell and 0.25 on the upper one, so the nearer
          // cell weighs more.
          weights[j] = (end - chainage) / width;
          j++;

          srcIndices[j] = insertionPoint;
          dstIndices[j] = i;
          weights[j] = (chainage - start) / width;
          assert Math.abs(weights[j] + weights[j - 1] - 1.0) < 0.0001;
          j++;
        }
      }
    }

    // clip to used area
    res = new IndexMap(IntArrayUtils.resize(srcIndices, j), IntArrayUtils.resize(dstIndices, j), DoubleArrayUtils.resize(weights, j));

    // cache result
    return CACHE.cache(key, res, res.getMemorySize());
  }
}

package nl.ixvodex.util.kdtree;

import java.util.LinkedList;
import java.util.List;

public class FastKNNSearch {
    final FastKdTree<Exemplar> tree = new FastKdTree<Exemplar>();

    /**
     * @param location The x,y,z location to be added
     * @param date     The forecast date associated with the point.
     * @param index    The index of the feature.
     */
    public void addPoint(final float[] location, final long date, final int index) {
        for (int i = 0; i < location.length; i++) {
            // -0.0f == 0.0f is true, so this replaces negative zero with positive zero.
            // Arrays.equals treats the two zeros as different, so without it equal points would
            // not count as collocated. Note that this changes the caller's array.
            if (location[i] == -0.0f) {
                location[i] = 0.0f;
            }
        }

        tree.add(new Exemplar(location, date, index));
    }

    /**
     * @param location     The x,y,z location of the query point.
     * @param forecastTime The query forecast date
     * @param maxPoints    Desired maximum number of neighbors.  This is the maximum number of neighbors to be returned.
     * @return The nearest neighbors. The maximum number of nearest neighbors returned is NOT always maxPoints.
     */
    public KNNPoint[] getNearestNeighbours(float[] location, int maxPoints, long forecastTime) {

        final List<KNNPoint> justPoints = new LinkedList<KNNPoint>();

        // The search also receives the forecast time, so results depend on it as well as on
        // distance. Fewer than maxPoints may come back.
        for (final PrioNode<Exemplar> sr : tree.search(location, maxPoints, forecastTime)) {
            final float distance = sr.priority;
            final Exemplar pt = sr.data;
            justPoints.add(new KNNPoint(pt.date, distance, pt.index));
        }

        // Copies the results into an array of exactly the returned size. It may be empty but is
        // never null.
        final KNNPoint[] retVal = new KNNPoint[justPoints.size()];
        return justPoints.toArray(retVal);
    }
}

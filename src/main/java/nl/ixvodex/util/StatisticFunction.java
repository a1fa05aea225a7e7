package nl.ixvodex.util;

import nl.ixvodex.util.coverage.Coverage;

/**
 * Statistic functions out of this package that have to be used
 */
public interface StatisticFunction {

    /**
     * Calculate a statistic over the given set of data values
     *
     * @param dataValues The data values on which the statistic operates
     * @param segmentIterator Segment iterator over the dataValues
     * @return The result of the statistic
     */
    float calc(float[] dataValues, ArraySegmentIterator segmentIterator);

    /**
     * Calculate a statistic over the given set of data values
     *
     * @param dataValues The data values on which the statistic operates
     * @param segmentIterator Segment iterator over the dataValues
     * @return The result of the statistic
     */
    Coverage calc(Coverage[] dataValues, ArraySegmentIterator segmentIterator);

}

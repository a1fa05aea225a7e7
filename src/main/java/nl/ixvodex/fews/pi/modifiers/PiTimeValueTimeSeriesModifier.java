/*
 * Holds an explicit series of time and value pairs together with the selectors that identify the
 * target time series: module instance, parameter, qualifiers, locations, type, time step and
 * ensemble. Values, qualifiers and locations are read as a count plus an indexed getter.
 */
package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.timeseries.TimeStep;

public class PiTimeValueTimeSeriesModifier {
    /**
     * Parallel to values, so getTime(i) pairs with getValue(i). Because getValueCount uses only
     * values.length, times must be at least that long, or getTime throws in a loop up to that
     * count.
     */
    private long[] times;
    private float[] values;
    private String moduleInstanceId;
    private String parameterId;
    /**
     * Null gives a qualifier count of 0. locationIds has no such guard and must be non-null for
     * getLocationCount.
     */
    private String[] qualifierId;
    private String[] locationIds;
    private String timeSeriesType;
    private TimeStep timeStep;
    private String ensembleId;

    public PiTimeValueTimeSeriesModifier(long[] times, float[] values, String moduleInstanceId, String parameterId,
                                         String[] qualifierIds, String[] locationIds, String timeSeriesType, TimeStep timeStep,
                                         String ensembleId) {
        this.times = times;
        this.values = values;
        this.moduleInstanceId = moduleInstanceId;
        this.parameterId = parameterId;
        qualifierId = qualifierIds;
        this.locationIds = locationIds;
        this.timeSeriesType = timeSeriesType;
        this.timeStep = timeStep;
        this.ensembleId = ensembleId;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getTimeSeriesType() {
        return timeSeriesType;
    }

    public TimeStep getTimeStep() {
        return timeStep;
    }

    public String getEnsembleId() {
        return ensembleId;
    }

    public int getQualifierCount() {
        return qualifierId != null ? qualifierId.length : 0;
    }

    public String getQualifier(int i) {
        return qualifierId[i];
    }

    public int getLocationCount() {
        return locationIds.length;
    }

    public String getLocation(int i) {
        return locationIds[i];
    }

    public int getValueCount() {
        return values.length;
    }

    public float getValue(int i) {
        return values[i];
    }

    public long getTime(int i) {
        return times[i];
    }


}

/*
 * Holds a single float that applies over a Period for a set of time-series selectors (module
 * instance, parameter, qualifiers, locations, type, time step and ensemble) and returns them
 * unchanged through getters. Qualifiers and locations are read as a count plus an indexed getter,
 * so callers loop from 0 to the count minus one.
 */
package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.TimeStep;

public class PiConstantValueTimeSeriesModifier {
    private Period period;
    private float value;
    private String moduleInstanceId;
    private String parameterId;
    /**
     * May be null; getQualifierCount then reports 0, but getQualifier throws for any index because
     * there is no array to read.
     */
    private String[] qualifierId;
    /**
     * Must be non-null, because getLocationCount reads its length directly and throws
     * NullPointerException otherwise.
     */
    private String[] locationIds;
    private String timeSeriesType;
    private TimeStep timeStep;
    private String ensembleId;

    public PiConstantValueTimeSeriesModifier(Period period, float value, String moduleInstanceId, String parameterId,
                                             String[] qualifierIds, String[] locationIds, String timeSeriesType, TimeStep timeStep,
                                             String ensembleId) {
        this.period = period;
        this.value = value;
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

    public Period getPeriod() {
        return period;
    }

    public float getValue() {
        return value;
    }

}

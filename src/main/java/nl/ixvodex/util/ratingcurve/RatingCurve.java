/*
 * Declares a curve that converts stage to discharge and back, with variants that also take an
 * EditableByte for flags, and converts the units of either quantity in place. Its contents can be
 * copied into caller arrays through the read methods, and it can be marshalled to a DataOutput,
 * sized in memory and cloned.
 */
package nl.ixvodex.util.ratingcurve;

import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.CloneableObject;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.timeseries.EditableByte;

public interface RatingCurve extends CloneableObject, MemorySizeProvider {

    float toStage(float discharge);

    float toDischarge(float stage);

    float toStage(float discharge, EditableByte dischargeFlags);

    float toDischarge(float stage, EditableByte discharge);

    void applyStageUnitConversion(float from, float to);

    void applyDischargeUnitConversion(float from, float to);

    RatingCurveType getType();

    int size();

    RatingCurveInterpolationMethod getInterpolationMethod();

    float getMinStage();

    float getMaxStage();

    void readStages(float[] ints);

    void readDischarges(float[] ints);

    void readLogScaleStageOffsets(float[] ints);

    boolean isCompletelyOriginalReliable();

    void readFlags(byte[] ints);

    void marshall(DataOutput out) throws IOException;

    long getMarshalledSize();

    RatingCurve clone();
}

/*
 * Converts a PI modifiers XML file into an array of PiModifier objects. The constructor unmarshals
 * the whole file once through PiCastorUtils and keeps the parsed tree. read walks its modifier
 * elements in order and puts each element's common header on a PiModifier.Builder: name,
 * descriptions, type, user, creation time, optional valid time, period and primary keys. It then
 * passes the builder to at most one private process method, chosen by which kind of content the
 * element's choice holds, and that method adds its typed payload and calls build. Every timestamp
 * and time step is interpreted in GMT.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ArchiveTimeSeriesSetComplexType;
import nl.ixvodex.fews.castor.pi.ConstantValueTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.LocationAttributeModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexType;
import nl.ixvodex.fews.castor.pi.ModifierComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.ModifierModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModifiersComplexType;
import nl.ixvodex.fews.castor.pi.ModuleParameterModifierComplexType;
import nl.ixvodex.fews.castor.pi.TableRatingCurveModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeValueComplexType;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameter;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroup;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameters;
import nl.ixvodex.fews.pi.modifiers.PiConstantValueTimeSeriesModifier;
import nl.ixvodex.fews.pi.modifiers.PiLocationAttributeModifier;
import nl.ixvodex.fews.pi.modifiers.PiModifier;
import nl.ixvodex.fews.pi.modifiers.PiModifier.Builder;
import nl.ixvodex.fews.pi.modifiers.PiModuleParameterModifiers;
import nl.ixvodex.fews.pi.modifiers.PiTableRatingCurveModifier;
import nl.ixvodex.fews.pi.modifiers.PiTimeValueTimeSeriesModifier;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.ValidationException;

public class PiModifiersReader {
    private static final Logger log = Logger
            .getLogger(PiModifiersReader.class);
    /**
     * Parsed tree of the file, assigned once by the constructor and never reassigned, so each call
     * to read converts the same content into new arrays.
     */
    private final ModifiersComplexType modifiersComplexType;
    /**
     * Zone used by processTimeValueModifiers for both the sample times and the time step; the
     * other methods look up the same GMT zone inline.
     */
    private static final TimeZone timeZone = TimeZone.getTimeZone("GMT");

    /**
     * Parsing happens here rather than in read, so an unreadable file makes construction fail with
     * the IOException from unmarshal.
     */
    public PiModifiersReader(File file) throws IOException {
        modifiersComplexType = PiCastorUtils.unmarshal(file,
                ModifiersComplexType.class);
    }

    public PiModifier[] read() {
        // One slot per modifier element in document order. A slot stays null when no branch below
        // matches or when a process method returns null after a time step error.
        PiModifier[] piModifiers = new PiModifier[modifiersComplexType
                .getModifierCount()];

        for (int i = 0; i < piModifiers.length; i++) {
            ModifierComplexType modifierComplexType = modifiersComplexType
                    .getModifier(i);

            // Converting ModifierComplexType to PiModifier

            String name = modifierComplexType.getName();
            Properties userDefinedDescription = PiCastorUtils
                    .createPropertiesFromCastor(modifierComplexType
                            .getUserDefinedDescriptions(), "");
            String modType = modifierComplexType.getModifierType();
            String userId = modifierComplexType.getUserId();
            DateTimeComplexType dateTimeComplexType = modifierComplexType
                    .getCreationTime();
            // The creation time is converted without a null check, unlike the valid, start and end
            // times below, which are only read when present.
            long creationTime = PiCastorUtils.getDateTime(
                    dateTimeComplexType, TimeZone.getTimeZone("GMT"));
            Builder b = new PiModifier.Builder(name, userDefinedDescription,
                    modType, userId, creationTime);
            if (modifierComplexType.getValidTime() != null) {
                long validTime = PiCastorUtils.getDateTime(modifierComplexType
                        .getValidTime(), TimeZone.getTimeZone("GMT"));
                b = b.validTime(validTime);
            }

            // A missing start or end leaves that side of the period open; with neither the
            // builder keeps Period.ANY_TIME.
            if (modifierComplexType.getStartTime() != null || modifierComplexType.getEndTime() != null) {
                Period period = getPeriod(modifierComplexType);
                b = b.period(period);
            }

            // Primary keys are set only when a system activity descriptor id exists; a modifier id
            // without it is not passed to the builder.
            if (modifierComplexType.getSystemActivityDescriptorId() != null) {
                b = b.primaryKeys(modifierComplexType.getModifierId(),
                        modifierComplexType.getSystemActivityDescriptorId());
            }
            // Checks run in a fixed order and the first match wins. A choice holding both location
            // attribute modifiers and time value modifiers becomes a location attribute modifier
            // only, and its time value entries are not read.
            if (modifierComplexType.getModifierComplexTypeChoice()
                    .getLocationAttributeModifierCount() > 0) {
                piModifiers[i] = processLocationAttributeModifiers(b,
                        modifierComplexType.getModifierComplexTypeChoice());

            } else if (modifierComplexType
                    .getModifierComplexTypeChoice().getTableRatingCurveModifier() != null) {
                piModifiers[i] = processTableRatingCurves(b, modifierComplexType
                        .getModifierComplexTypeChoice());
            } else if (modifierComplexType
                    .getModifierComplexTypeChoice().getTimeValueTimeSeriesModifierCount()>0) {
                piModifiers[i] = processTimeValueModifiers(b, modifierComplexType
                        .getModifierComplexTypeChoice());
            } else if (modifierComplexType
                    .getModifierComplexTypeChoice().getConstantValueTimeSeriesModifierCount()>0) {
                piModifiers[i] = processConstantValueModifier(b, modifierComplexType
                        .getModifierComplexTypeChoice());
            } else if (modifierComplexType
                    .getModifierComplexTypeChoice().getModuleParameterModifier() != null) {
                piModifiers[i] = processModuleParameterModifier(b, modifierComplexType
                        .getModifierComplexTypeChoice());
            }
        }

        // Null slots, from unmatched elements or from failed time step parsing, are handed to
        // removeNull before returning, so the result can be shorter than the number of modifier
        // elements.
        return ObjectArrayUtils.removeNull(piModifiers);
    }

    /**
     * Builds one PiModuleParameterModifiers from the location id, the parameter file names and
     * every parameter group. Each parameter is converted with GMT and a reference to its own
     * group.
     */
    private static PiModifier processModuleParameterModifier(Builder builder,
            ModifierComplexTypeChoice modifierComplexTypeChoice) {
        ModuleParameterModifierComplexType moduleParameterModifierComplexType = modifierComplexTypeChoice
                .getModuleParameterModifier();
        String locationId = moduleParameterModifierComplexType
                .getLocationId();
        String[] configFiles = moduleParameterModifierComplexType
                .getModuleParameterFile();
        ArrayList<PiModelParameterGroup> groups = new ArrayList<PiModelParameterGroup>();
        for (int i = 0; i < moduleParameterModifierComplexType
                .getModifierParametersGroupCount(); i++) {
            ModifierModelParameterGroupComplexType parameterGroupComplexType = moduleParameterModifierComplexType
                    .getModifierParametersGroup(i);
            // Every group gets PiPeriodCondition.ANY_PERIOD. The group object is created before
            // its parameters because each parameter is created with a reference to it, and the
            // finished list is attached afterwards at setModelParameters.
            PiModelParameterGroup res = new PiModelParameterGroup(
                    parameterGroupComplexType.getId(),
                    PiPeriodCondition.ANY_PERIOD);
            PiModelParameter[] list = new PiModelParameter[parameterGroupComplexType
                    .getParameterCount()];
            for (int j = 0; j < parameterGroupComplexType.getParameterCount(); j++) {
                ModelParameterComplexType parameterComplexType = parameterGroupComplexType
                        .getParameter(j);
                try {
                    list[j] = PiModelParameter.createFromCastor(
                            parameterComplexType, TimeZone
                                    .getTimeZone("GMT"), res);
                } catch (IOException e) {
                    // A parameter that fails to convert is wrapped unchecked and propagates out of
                    // read, aborting the whole read. Time step errors in the time series methods
                    // instead only drop their own modifier.
                    throw new RuntimeException(e);
                }
            }
            PiModelParameters piModelParameters = new PiModelParameters(list);
            res.setModelParameters(piModelParameters);
            groups.add(res);

        }
        PiModuleParameterModifiers piModuleParameterModifiers= new PiModuleParameterModifiers(
                locationId, configFiles, groups);
        return builder.piModuleParameterModifier(piModuleParameterModifiers).build();
    }

    /**
     * Builds one PiConstantValueTimeSeriesModifier per entry, each covering the period from its
     * start to its end time with a single value and the identity of its archive time series set.
     */
    private static PiModifier processConstantValueModifier(Builder builder,
            ModifierComplexTypeChoice modifierComplexTypeChoice) {
        PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers = new PiConstantValueTimeSeriesModifier[modifierComplexTypeChoice
                .getConstantValueTimeSeriesModifierCount()];
        for (int i = 0; i < modifierComplexTypeChoice
                .getConstantValueTimeSeriesModifierCount(); i++) {
            ConstantValueTimeSeriesModifierComplexType constantValueTimeSeriesModifier = modifierComplexTypeChoice
                    .getConstantValueTimeSeriesModifier(i);
            ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = constantValueTimeSeriesModifier.getTimeSeriesSet();
            long startTime =PiCastorUtils.getDateTime(constantValueTimeSeriesModifier.getStartTime(), TimeZone.getTimeZone("GMT"));
            long endTime = PiCastorUtils.getDateTime(constantValueTimeSeriesModifier.getEndTime(), TimeZone.getTimeZone("GMT"));
            TimeStep timeStep;
            try {
                // The time step is anchored at the entry's own start time. For example, an entry
                // spanning a day gets a step computed relative to that day's start, not to any
                // other entry.
                timeStep = PiCastorUtils
                        .createTimeStepFromPiCastorAndStartTime(
                                archiveTimeSeriesSetComplexType
                                        .getTimeStep(),
                                startTime, TimeZoneUtils.GMT);
            } catch (ValidationException e) {
                log.error("Error when reading timestep from castor", e);
                // Returning null here abandons the whole modifier, including entries already
                // converted in earlier iterations; read then drops the null slot.
                return null;
            }
            // Period(startTime, endTime) takes both bounds as converted, and both are read without
            // null checks, so each constant value entry must carry a start and an end time.
            piConstantValueTimeSeriesModifiers[i] = new PiConstantValueTimeSeriesModifier(new Period(startTime, endTime), constantValueTimeSeriesModifier.getValue(), 
                    archiveTimeSeriesSetComplexType
                    .getModuleInstanceId(), archiveTimeSeriesSetComplexType.getParameterId(), archiveTimeSeriesSetComplexType.getQualifierId(),
                    archiveTimeSeriesSetComplexType.getLocationId(),
                    archiveTimeSeriesSetComplexType.getTimeSeriesType().toString(),
                    timeStep, archiveTimeSeriesSetComplexType.getEnsembleId());
        }
        return builder.constantValueTimeSeriesModifier(piConstantValueTimeSeriesModifiers).build();
    }

    /**
     * Builds one PiTimeValueTimeSeriesModifier per entry from its parallel arrays of times and
     * values, in the order the samples appear in the file.
     */
    private static PiModifier processTimeValueModifiers(Builder builder,
            ModifierComplexTypeChoice modifierComplexTypeChoice) {
        PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers = new PiTimeValueTimeSeriesModifier[modifierComplexTypeChoice
                .getTimeValueTimeSeriesModifierCount()];
        for (int i = 0; i < modifierComplexTypeChoice
                .getTimeValueTimeSeriesModifierCount(); i++) {
            TimeSeriesModifierComplexType timeValueTimeSeriesModifier = modifierComplexTypeChoice
                    .getTimeValueTimeSeriesModifier(i);
            ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = timeValueTimeSeriesModifier
                    .getTimeSeriesSet();
            // values and times are filled index by index from the same sample, so values[j] always
            // belongs to times[j].
            float[] values=new float[timeValueTimeSeriesModifier.getTimeValueCount()];
            long[] times=new long[timeValueTimeSeriesModifier.getTimeValueCount()];
            for (int j = 0; j < timeValueTimeSeriesModifier.getTimeValueCount(); j++) {
                TimeValueComplexType timeValueComplexType = timeValueTimeSeriesModifier.getTimeValue(j);
                values[j]=timeValueComplexType.getValue();
                // Each sample stores its date and its time separately, and they are combined into
                // one millisecond timestamp in GMT.
                times[j] = PiCastorUtils
                        .getDateTime(timeValueComplexType
                                .getDate(),
                                timeValueComplexType
                                        .getTime(),
                                timeZone);
            }
            TimeStep timeStep;
            try {
                // The first sample's time anchors the time step. With no samples, Long.MIN_VALUE
                // is passed as the anchor instead of indexing an empty array.
                timeStep = PiCastorUtils
                        .createTimeStepFromPiCastorAndStartTime(
                                archiveTimeSeriesSetComplexType
                                        .getTimeStep(),
                                times.length == 0 ? Long.MIN_VALUE : times[0], timeZone);
            } catch (ValidationException e) {
                log.error("Error when reading timestep from castor", e);
                // As in processConstantValueModifier, one bad time step discards every entry of
                // this modifier, and read removes the resulting null.
                return null;
            }
            piTimeValueTimeSeriesModifiers[i] = new PiTimeValueTimeSeriesModifier(times, values,
                    archiveTimeSeriesSetComplexType
                    .getModuleInstanceId(), archiveTimeSeriesSetComplexType.getParameterId(), archiveTimeSeriesSetComplexType.getQualifierId(),
                    archiveTimeSeriesSetComplexType.getLocationId(),
                    archiveTimeSeriesSetComplexType.getTimeSeriesType().toString(),
                    timeStep, archiveTimeSeriesSetComplexType.getEnsembleId());
        }
        return builder.timeValueTimeSeriesModifier(piTimeValueTimeSeriesModifiers).build();
    }

    /**
     * Copies a table rating curve's stage and discharge pairs into three parallel arrays and wraps
     * them with the curve comment, location and qualifier ids.
     */
    private static PiModifier processTableRatingCurves(Builder builder,
            ModifierComplexTypeChoice modifierComplexTypeChoice) {
        TableRatingCurveModifierComplexType tableRatingCurveModifierComplexType = modifierComplexTypeChoice
                .getTableRatingCurveModifier();
        String locationId = tableRatingCurveModifierComplexType.getLocationId();
        String[] qualifierIds = tableRatingCurveModifierComplexType.getQualifierId();
        String comment = tableRatingCurveModifierComplexType.getRatingCurveComment();
        
        // All three arrays share this length, so index j in stages, discharges and flags describes
        // the same table row.
        int length = tableRatingCurveModifierComplexType
                .getStageDischargeCount();
        float[] stages = new float[length];
        float[] discharges = new float[length];
        byte[] flags = new byte[length];
        
        for (int j = 0; j < length; j++) {
            stages[j] = tableRatingCurveModifierComplexType.getStageDischarge(j).getStage();
            discharges[j] = tableRatingCurveModifierComplexType.getStageDischarge(j).getDischarge();
            // The narrowing cast keeps only the low 8 bits: a flag of 3 stays 3, but 300 would
            // become 44.
            flags[j] = (byte)tableRatingCurveModifierComplexType.getStageDischarge(j).getFlag();
            
        }
        PiTableRatingCurveModifier piTableRatingCurveModifier= new PiTableRatingCurveModifier(comment, stages, discharges, flags, locationId, qualifierIds);
        return builder.piTableRatingCurveModifier(piTableRatingCurveModifier).build();
    }

    /**
     * Assumes a start or end time is present; the caller checks this first. The writer leaves out
     * an open side, which is read back as Long.MIN_VALUE or Long.MAX_VALUE.
     */
    private static Period getPeriod(ModifierComplexType modifierComplexType) {
        long startTime = modifierComplexType.getStartTime() == null ? Long.MIN_VALUE : PiCastorUtils.getDateTime(modifierComplexType
                .getStartTime(), TimeZone.getTimeZone("GMT"));
        long endTime = modifierComplexType.getEndTime() == null ? Long.MAX_VALUE : PiCastorUtils.getDateTime(modifierComplexType
                .getEndTime(), TimeZone.getTimeZone("GMT"));
        return new Period(startTime, endTime);
    }

    /**
     * Builds one PiLocationAttributeModifier per entry, choosing the text, boolean or number
     * constructor from which value the entry carries.
     */
    private static PiModifier processLocationAttributeModifiers(Builder b,
            ModifierComplexTypeChoice modifierComplexTypeChoice) {
        int locationAttributeModifierCount = modifierComplexTypeChoice
                .getLocationAttributeModifierCount();
        PiLocationAttributeModifier[] piLocationAttributeModifiers = new PiLocationAttributeModifier[locationAttributeModifierCount];
        for (int i = 0; i < locationAttributeModifierCount; i++) {
            LocationAttributeModifierComplexType locationAttributeModifierComplexType = modifierComplexTypeChoice
                    .getLocationAttributeModifier(i);
            String attributeId = locationAttributeModifierComplexType
                    .getAttributeId();
            String locationId = locationAttributeModifierComplexType
                    .getLocationId();
            // Text takes precedence over boolean, and boolean over number; an entry carrying both
            // text and a boolean is read as text.
            if (locationAttributeModifierComplexType
                    .getText() != null) {
                piLocationAttributeModifiers[i] = new PiLocationAttributeModifier(
                        locationId, attributeId,
                        locationAttributeModifierComplexType
                                .getText());

            } else if (locationAttributeModifierComplexType
                    .getBoolean() != null) {
                // Boolean.parseBoolean is true only for "true" in any letter case; any other
                // string, such as "yes" or "1", gives false.
                boolean value = Boolean
                        .parseBoolean(locationAttributeModifierComplexType
                                .getBoolean());
                piLocationAttributeModifiers[i] = new PiLocationAttributeModifier(
                        locationId, attributeId, value);
            } else {
                // Reached when neither text nor boolean is set; the number is passed exactly as
                // the castor object returns it.
                piLocationAttributeModifiers[i] = new PiLocationAttributeModifier(
                        locationId, attributeId,
                        locationAttributeModifierComplexType.getNumber());
            }
        }
        return b.locationAttributeModifiers(piLocationAttributeModifiers).build();
    }
}

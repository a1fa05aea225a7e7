/*
 * Collects flood-forecasting "modifiers" in an in-memory PI object tree and writes the whole tree
 * to one XML file only when close is called. Calls follow a fixed order: addModifier creates a new
 * modifier and makes it current; each later add*Modifier call hangs its sub-modifier on that
 * current modifier's choice element. addModuleParameterModifier also sets a current
 * module-parameter modifier, and addModelParameter then files parameters into it by group id.
 * Dates are converted in GMT, through a per-thread reusable Calendar.
 */
package nl.ixvodex.fews.pi;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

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
import nl.ixvodex.fews.castor.pi.StageDischargeRelationComplexType;
import nl.ixvodex.fews.castor.pi.TableRatingCurveModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.TimeValueComplexType;
import nl.ixvodex.fews.castor.pi.TransformationTimeSeriesModifierComplexType;
import nl.ixvodex.fews.castor.pi.types.TimeSeriesTypeEnumStringType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

/**
 * Nothing touches the disk before close; every add method only mutates the tree held by
 * modifiersComplexType.
 */
public class PiModifiersWriter implements Closeable {
    /**
     * Holds one GregorianCalendar per thread, reused across all writer instances on that thread;
     * getCalendar sets its time zone again on each fetch because another instance may have used
     * it.
     */
    private final static ThreadLocal CALENDARS_THREAD_LOCAL = new ThreadLocal();

    /**
     * Root of the tree; every modifier built by addModifier is appended here, and close marshals
     * it as a whole.
     */
    private ModifiersComplexType modifiersComplexType;
    private final File file;
    /**
     * Used for modifier creation/start/end/valid times, constant-value periods and the time-step
     * conversion.
     */
    private final TimeZone timeZone = TimeZoneUtils.GMT;

    /**
     * Stays null until addModifier runs; every add*Modifier method dereferences it, so calling one
     * of them first fails with a NullPointerException.
     */
    private ModifierComplexType currentModifierComplexType = null;
    /**
     * Set only by addModuleParameterModifier and not reset by addModifier, so addModelParameter
     * always targets the most recently created module-parameter modifier.
     */
    private ModuleParameterModifierComplexType currentModuleParameterComplexType = null;

    /**
     * Only remembers the target file; the file is neither opened nor created until close.
     */
    public PiModifiersWriter(File file) throws IOException {
        try {
            this.file = file;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        modifiersComplexType = new ModifiersComplexType();
    }

    /**
     * Opens a buffered stream on the file, wraps it in an XML stream writer and marshals the root
     * as element "Modifiers" with schema "pi_modifiers.xsd". Because the tree is never cleared, a
     * second close rewrites the file with the same content.
     */
    @Override
    public void close() throws IOException {
        String virtualFileName = file.getPath();
        // Starts as null so the finally block skips closing when creating the writer itself
        // failed.
        XMLStreamWriter writer = null;
        try (OutputStream outputStream = FileUtils.newBufferedOutputStream(file)) {
            writer = XmlUtils.createStreamWriter(outputStream, virtualFileName);
            PiCastorUtils.marshal(writer, virtualFileName, modifiersComplexType, "Modifiers", "pi_modifiers.xsd");
        } catch (XMLStreamException e) {
            // XMLStreamException is rewrapped so callers only deal with IOException, as Closeable
            // requires.
            throw new IOException(e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (XMLStreamException e) {
                    // A failure while closing the XML writer cannot be thrown as IOException from
                    // inside finally here, so it escapes as an unchecked RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Each call starts a fresh modifier and makes it current; earlier modifiers remain in the root
     * unchanged. The empty choice element is attached before any sub-modifier call so those calls
     * can fetch and fill it.
     */
    public void addModifier(int modifierId, String systemActivityDescriptor, String name, Properties userDefinedDescriptions, String modifierType, String userId, long creationTime, long startTime, long endTime, long validTime) {
        currentModifierComplexType = new ModifierComplexType();
        currentModifierComplexType.setModifierId(modifierId);
        currentModifierComplexType.setSystemActivityDescriptorId(systemActivityDescriptor);
        ModifierComplexTypeChoice modifierComplexTypeChoice = new ModifierComplexTypeChoice();
        currentModifierComplexType.setModifierComplexTypeChoice(modifierComplexTypeChoice);
        // Inserting at index getModifierCount() appends: with two modifiers already present, the
        // new one goes to index 2.
        modifiersComplexType.addModifier(modifiersComplexType.getModifierCount(), currentModifierComplexType);
        // Descriptive fields are filled after the modifier is already in the root, which works
        // because the root holds this same object.
        addModifierComplexType(name, userDefinedDescriptions, modifierType, userId, creationTime, startTime, endTime, validTime);
    }

    /**
     * Uses set, not add, so a second call for the same modifier replaces the earlier
     * module-parameter modifier on its choice. File names keep the array's order; a null array
     * throws NullPointerException in the loop.
     */
    public void addModuleParameterModifier(String[] moduleParameterFiles, String locationId) {
        currentModuleParameterComplexType = new ModuleParameterModifierComplexType();
        currentModifierComplexType.getModifierComplexTypeChoice().setModuleParameterModifier(currentModuleParameterComplexType);
        currentModuleParameterComplexType.setLocationId(locationId);
        for (String moduleParameterFile : moduleParameterFiles) {
            currentModuleParameterComplexType.addModuleParameterFile(moduleParameterFile);
        }
    }

    /**
     * Requires addModuleParameterModifier to have run first; parameters with the same groupId
     * collect in one group, in call order.
     */
    public void addModelParameter(String groupId, ModelParameterComplexType modelParameterComplexType) {
        ModifierModelParameterGroupComplexType modifierModelParameterGroupComplexType = getModelParameterGroupComplexType(groupId);
        modifierModelParameterGroupComplexType.addParameter(modelParameterComplexType);
    }

    /**
     * Linear search over existing groups; the first match wins, otherwise a new group is appended.
     * As long as groups are only created here, each id appears at most once: adding to "g1", then
     * "g2", then "g1" again yields two groups, with two parameters in "g1".
     */
    private ModifierModelParameterGroupComplexType getModelParameterGroupComplexType(String groupId) {
        // Search for a group with the given id
        for (int i = 0; i < currentModuleParameterComplexType.getModifierParametersGroupCount(); i++) {
            ModifierModelParameterGroupComplexType modifierParametersGroup = currentModuleParameterComplexType.getModifierParametersGroup(i);
            if (TextUtils.equals(modifierParametersGroup.getId(), groupId)) {
                return modifierParametersGroup;
            }
        }

        // Create a new group with the given id
        ModifierModelParameterGroupComplexType modifierModelParameterGroupComplexType = new ModifierModelParameterGroupComplexType();
        modifierModelParameterGroupComplexType.setId(groupId);
        currentModuleParameterComplexType.addModifierParametersGroup(modifierModelParameterGroupComplexType);
        return modifierModelParameterGroupComplexType;
    }

    /**
     * qualifierIds and ensembleId are optional and simply left out when null; the other references
     * are checked up front so the tree never receives a half-filled entry. Each call appends
     * another constant-value modifier to the current modifier's choice.
     */
    public void addConstantValueTimeSeriesModifier(Period period, float value, String moduleInstanceId, String parameterId, String[] qualifierIds, String[] locationIds, String timeSeriesType, TimeStep timeStep, String ensembleId) {
        if (period == null) throw new IllegalArgumentException("period == null");
        if (moduleInstanceId == null) throw new IllegalArgumentException("moduleInstanceId == null");
        if (parameterId == null) throw new IllegalArgumentException("parameterId == null");
        if (locationIds == null) throw new IllegalArgumentException("locationIds == null");
        if (timeSeriesType == null) throw new IllegalArgumentException("timeSeriesType == null");

        ConstantValueTimeSeriesModifierComplexType constantValueTimeSeriesModifierComplexType = new ConstantValueTimeSeriesModifierComplexType();
        ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = getArchiveTimeSeriesSetComplexType(moduleInstanceId,
                parameterId, qualifierIds, locationIds, timeSeriesType, timeStep, ensembleId);
        constantValueTimeSeriesModifierComplexType.setTimeSeriesSet(archiveTimeSeriesSetComplexType);
        // Period start and end are converted in the GMT field zone, not the caller's zone.
        constantValueTimeSeriesModifierComplexType.setStartTime(PiCastorUtils.createPiDateTime(period.getStartTime(), timeZone));
        constantValueTimeSeriesModifierComplexType.setEndTime(PiCastorUtils.createPiDateTime(period.getEndTime(), timeZone));
        constantValueTimeSeriesModifierComplexType.setValue(value);
        currentModifierComplexType.getModifierComplexTypeChoice().addConstantValueTimeSeriesModifier(constantValueTimeSeriesModifierComplexType);
    }

    /**
     * No period is involved; incrementer, divider and multiplier are stored exactly as given, with
     * no range check on any of them.
     */
    public void addTransformationTimeValueModifier(float incrementer, float divider, float multiplier, String moduleInstanceId, String parameterId, String[] qualifierIds, String[] locationIds, String timeSeriesType, TimeStep timeStep, String ensembleId) {
        if (moduleInstanceId == null) throw new IllegalArgumentException("moduleInstanceId == null");
        if (parameterId == null) throw new IllegalArgumentException("parameterId == null");
        if (locationIds == null) throw new IllegalArgumentException("locationIds == null");
        if (timeSeriesType == null) throw new IllegalArgumentException("timeSeriesType == null");

        TransformationTimeSeriesModifierComplexType timeSeriesModifierComplexType = new TransformationTimeSeriesModifierComplexType();
        // The new element is attached first and filled afterwards; this relies on the choice
        // holding the same object that is then completed below.
        currentModifierComplexType.getModifierComplexTypeChoice().addTransformationTimeSeriesModifier(timeSeriesModifierComplexType);

        ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = getArchiveTimeSeriesSetComplexType(moduleInstanceId, parameterId, qualifierIds, locationIds, timeSeriesType, timeStep, ensembleId);
        timeSeriesModifierComplexType.setTimeSeriesSet(archiveTimeSeriesSetComplexType);

        timeSeriesModifierComplexType.setDivider(divider);
        timeSeriesModifierComplexType.setIncrementer(incrementer);
        timeSeriesModifierComplexType.setMultiplier(multiplier);
    }

    /**
     * times and values are paired by index and the loop runs over times.length: values shorter
     * than times throws ArrayIndexOutOfBoundsException partway through, after earlier pairs were
     * already added, and any extra values are ignored.
     */
    public void addTimeValueTimeSeriesModifier(long[] times, float[] values, String moduleInstanceId, String parameterId, String[] qualifierIds, String[] locationIds, String timeSeriesType, TimeStep timeStep, String ensembleId) {
        if (times == null) throw new IllegalArgumentException("times == null");
        if (values == null) throw new IllegalArgumentException("values == null");
        if (moduleInstanceId == null) throw new IllegalArgumentException("moduleInstanceId == null");
        if (parameterId == null) throw new IllegalArgumentException("parameterId == null");
        if (locationIds == null) throw new IllegalArgumentException("locationIds == null");
        if (timeSeriesType == null) throw new IllegalArgumentException("timeSeriesType == null");

        TimeSeriesModifierComplexType timeSeriesModifierComplexType = new TimeSeriesModifierComplexType();
        currentModifierComplexType.getModifierComplexTypeChoice().addTimeValueTimeSeriesModifier(timeSeriesModifierComplexType);

        TimeZone gmt = TimeZone.getTimeZone("GMT");
        for (int i = 0; i < times.length; i++) {
            TimeValueComplexType timeValueComplexType = new TimeValueComplexType();
            // Only the date and time parts of the converted instant are copied into each
            // time-value entry.
            DateTimeComplexType piDateTime = PiCastorUtils.createPiDateTime(times[i], gmt);
            timeValueComplexType.setDate(piDateTime.getDate());
            timeValueComplexType.setTime(piDateTime.getTime());
            timeValueComplexType.setValue(values[i]);
            timeSeriesModifierComplexType.addTimeValue(timeValueComplexType);
        }

        ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = getArchiveTimeSeriesSetComplexType(moduleInstanceId, parameterId, qualifierIds, locationIds, timeSeriesType, timeStep, ensembleId);
        timeSeriesModifierComplexType.setTimeSeriesSet(archiveTimeSeriesSetComplexType);
    }

    /**
     * Shared by the three time-series methods; qualifierIds and ensembleId are set only when
     * non-null. The time step is converted for PI version 1.2 in GMT.
     */
    private ArchiveTimeSeriesSetComplexType getArchiveTimeSeriesSetComplexType(String moduleInstanceId, String parameterId, String[] qualifierIds, String[] locationIds, String timeSeriesType, TimeStep timeStep, String ensembleId) {
        ArchiveTimeSeriesSetComplexType archiveTimeSeriesSetComplexType = new ArchiveTimeSeriesSetComplexType();
        archiveTimeSeriesSetComplexType.setModuleInstanceId(moduleInstanceId);
        archiveTimeSeriesSetComplexType.setParameterId(parameterId);
        if (qualifierIds != null) archiveTimeSeriesSetComplexType.setQualifierId(qualifierIds);
        archiveTimeSeriesSetComplexType.setLocationId(locationIds);
        // timeSeriesType must match one of the enum's string values exactly.
        TimeSeriesTypeEnumStringType timeSeriesTypeEnumStringType = TimeSeriesTypeEnumStringType.valueOf(timeSeriesType);
        archiveTimeSeriesSetComplexType.setTimeSeriesType(timeSeriesTypeEnumStringType);
        TimeStepComplexType timeStepComplexType = PiCastorUtils.getPiTimeStepCastorObject(timeStep, timeZone, PiVersion.VERSION_1_2);
        archiveTimeSeriesSetComplexType.setTimeStep(timeStepComplexType);
        if (ensembleId != null) archiveTimeSeriesSetComplexType.setEnsembleId(ensembleId);
        return archiveTimeSeriesSetComplexType;
    }

    /**
     * stages and discharges must have equal length, and flags, when given, must match too. For
     * example, three stages with three discharges and null flags give three relations without
     * flags, while two flags for three stages throws before anything is built.
     */
    public void addTableRatingCurveModifier(String comment, float[] stages, float[] discharges, byte[] flags, String locationId, String[] qualifiersIds) {
        if (stages == null) throw new IllegalArgumentException("stages == null");
        if (discharges == null) throw new IllegalArgumentException("discharges == null");
        if (stages.length != discharges.length) {
            throw new IllegalArgumentException("the amount of discharges should be the same as the amount of stages");
        }
        if (flags != null && flags.length != stages.length)
            throw new IllegalArgumentException("The amount of flags should be equal to the amount of stages");

        TableRatingCurveModifierComplexType tableRatingCurveModifierComplexType = new TableRatingCurveModifierComplexType();
        tableRatingCurveModifierComplexType.setRatingCurveComment(comment);
        tableRatingCurveModifierComplexType.setLocationId(locationId);
        if (qualifiersIds != null) tableRatingCurveModifierComplexType.setQualifierId(qualifiersIds);
        for (int i = 0; i < stages.length; i++) {
            StageDischargeRelationComplexType stageDischargeRelationComplexType = new StageDischargeRelationComplexType();
            stageDischargeRelationComplexType.setStage(stages[i]);
            stageDischargeRelationComplexType.setDischarge(discharges[i]);
            if (flags != null) {
                stageDischargeRelationComplexType.setFlag(flags[i]);
            }
            // Index i equals the current count in this loop, so each relation is appended in array
            // order.
            tableRatingCurveModifierComplexType.addStageDischarge(i, stageDischargeRelationComplexType);
        }

        // set replaces any rating-curve modifier already on the current modifier.
        currentModifierComplexType.getModifierComplexTypeChoice().setTableRatingCurveModifier(tableRatingCurveModifierComplexType);
    }

    /**
     * Creation time is always written. Start is skipped when it is Long.MIN_VALUE or
     * DateUtils.YEAR1800, and end and valid time are skipped when Long.MAX_VALUE or
     * DateUtils.YEAR3000, so open-ended bounds produce no element.
     */
    private void addModifierComplexType(String name, Properties userDefinedDescription, String modifierType, String userId, long creationTime, long startTime, long endTime, long validTime) {
        currentModifierComplexType.setName(name);
        currentModifierComplexType.setUserDefinedDescriptions(PiCastorUtils.createCastorPropertiesFromMap(userDefinedDescription));
        currentModifierComplexType.setModifierType(modifierType);
        currentModifierComplexType.setUserId(userId);
        // One calendar serves all four conversions; this works because each conversion reads the
        // date and time out before the next one resets the millis.
        Calendar calendar = getCalendar(timeZone);
        // Creation time
        DateTimeComplexType creationComplexType = getDateTimeComplexType(creationTime, calendar);
        currentModifierComplexType.setCreationTime(creationComplexType);
        // Start time
        if (startTime != Long.MIN_VALUE && startTime != DateUtils.YEAR1800) {
            DateTimeComplexType startTimeComplexType = getDateTimeComplexType(startTime, calendar);
            currentModifierComplexType.setStartTime(startTimeComplexType);
        }
        //	End time
        if (endTime != Long.MAX_VALUE && endTime != DateUtils.YEAR3000) {
            DateTimeComplexType endTimeComplexType = getDateTimeComplexType(endTime, calendar);
            currentModifierComplexType.setEndTime(endTimeComplexType);
        }
        //	Valid time
        if (validTime != Long.MAX_VALUE && validTime != DateUtils.YEAR3000) {
            DateTimeComplexType endTimeComplexType = getDateTimeComplexType(validTime, calendar);
            currentModifierComplexType.setValidTime(endTimeComplexType);
        }
    }

    /**
     * Used for every modifier timestamp, not only creation time. It overwrites the passed
     * calendar's instant, so afterwards the calendar holds the last converted time.
     */
    private DateTimeComplexType getDateTimeComplexType(long creationTime, Calendar calendar) {
        calendar.setTimeInMillis(creationTime);
        Date date = PiCastorUtils.getCastorDate(calendar);
        Time time = PiCastorUtils.getCastorTime(calendar);
        DateTimeComplexType dateTimeComplexType = new DateTimeComplexType();
        dateTimeComplexType.setDate(date);
        dateTimeComplexType.setTime(time);
        return dateTimeComplexType;
    }

    /**
     * Stores the value as text and appends it after the existing location attributes, so the order
     * of calls is kept.
     */
    public void addLocationAttributeModifier(String locationId, String attributeId, String value) {
        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setText(value);
        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(modifierComplexTypeChoice.getLocationAttributeModifierCount(), locationAttributeModifierComplexType);
    }

    /**
     * Booleans are written as the literal strings "true" or "false".
     */
    public void addLocationAttributeModifier(String locationId, String attributeId, boolean value) {
        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setBoolean(value ? "true" : "false");
        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(modifierComplexTypeChoice.getLocationAttributeModifierCount(), locationAttributeModifierComplexType);
    }

    /**
     * Numbers go into the numeric slot; like the other two overloads, this appends to the current
     * modifier's list.
     */
    public void addLocationAttributeModifier(String locationId, String attributeId, double number) {
        LocationAttributeModifierComplexType locationAttributeModifierComplexType = new LocationAttributeModifierComplexType();
        locationAttributeModifierComplexType.setAttributeId(attributeId);
        locationAttributeModifierComplexType.setLocationId(locationId);
        locationAttributeModifierComplexType.setNumber(number);
        ModifierComplexTypeChoice modifierComplexTypeChoice = currentModifierComplexType.getModifierComplexTypeChoice();
        modifierComplexTypeChoice.addLocationAttributeModifier(modifierComplexTypeChoice.getLocationAttributeModifierCount(), locationAttributeModifierComplexType);
    }

    /**
     * Lazily creates the thread's calendar; the fields given to the constructor do not matter
     * because every use calls setTimeInMillis first.
     */
    private static Calendar getCalendar(TimeZone timeZone) {
        Calendar res = (Calendar) CALENDARS_THREAD_LOCAL.get();
        if (res == null) {
            res = new GregorianCalendar(0, 0, 0);
            CALENDARS_THREAD_LOCAL.set(res);
        }
        // Reapplied on every call because the cached calendar is shared by all writers on this
        // thread.
        res.setTimeZone(timeZone);
        return res;
    }
}

/*
 * Gathers one modifier's identity and metadata together with optional payloads: location
 * attributes, a rating curve table, time-value and constant-value series, and module parameter
 * modifiers. Instances come only from the nested Builder. Its constructor takes the five required
 * values, chainable setters fill the rest, and build() copies every builder field into a new
 * PiModifier. Array payloads are read through count-plus-index pairs, and each count reports 0
 * when the builder never received that array.
 */
package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;

public class PiModifier {


    private String name;
    private int modifierId;
    private String systemActivityDescriptor;
    private Properties userDefinedDescriptions;
    private String modType;
    private String userId;
    private long creationTime;
    private Period period;
    private long validTime;
    private PiLocationAttributeModifier[] piLocationAttributeModifiers;
    private PiTableRatingCurveModifier piTableRatingCurveModifier;
    private PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers;
    private PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers;
    private PiModuleParameterModifiers piModuleParameterModifiers;

    /**
     * Each setter stores its argument and returns this, so calls can chain; a setter called twice
     * keeps only the last value. Fields that are never set keep the defaults below.
     */
    public static class Builder {
        /**
         * Stays 0, and systemActivityDescriptor stays null, unless primaryKeys is called before
         * build.
         */
        private int modifierId;
        private String systemActivityDescriptor;
        private final String name;
        private final Properties userDefinedDescriptions;
        private final String modType;
        private final String userId;
        private final long creationTime;
        private PiTableRatingCurveModifier tableRatingCurveModifier = null;
        private PiLocationAttributeModifier[] piLocationAttributeModifiers = null;
        private PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers = null;
        private PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers = null;
        private PiModuleParameterModifiers piModuleParameterModifiers = null;
        /**
         * A modifier built without calling period or validTime therefore covers Period.ANY_TIME
         * with a validTime of Long.MAX_VALUE.
         */
        private Period period = Period.ANY_TIME;
        private long validTime = Long.MAX_VALUE;

        public Builder(final String name, final Properties userDefinedDescriptions, final String modType, final String userId, final long creationTime) {
            this.name = name;
            this.userDefinedDescriptions = userDefinedDescriptions;
            this.modType = modType;
            this.userId = userId;
            this.creationTime = creationTime;
        }

        public Builder primaryKeys(final int modifierId, final String systemActivityDescriptor) {
            this.modifierId = modifierId;
            this.systemActivityDescriptor = systemActivityDescriptor;
            return this;
        }

        public Builder validTime(long validTime) {
            this.validTime = validTime;
            return this;
        }

        public Builder period(final Period period) {
            this.period = period;
            return this;
        }

        public Builder piModuleParameterModifier(final PiModuleParameterModifiers piModuleParameterModifiers) {
            this.piModuleParameterModifiers = piModuleParameterModifiers;
            return this;
        }

        public Builder piTableRatingCurveModifier(final PiTableRatingCurveModifier piTableRatingCurveModifier) {
            this.tableRatingCurveModifier = piTableRatingCurveModifier;
            return this;
        }

        public Builder timeValueTimeSeriesModifier(final PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers) {
            this.piTimeValueTimeSeriesModifiers = piTimeValueTimeSeriesModifiers;
            return this;
        }

        public Builder constantValueTimeSeriesModifier(final PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers) {
            this.piConstantValueTimeSeriesModifiers = piConstantValueTimeSeriesModifiers;
            return this;
        }

        public Builder locationAttributeModifiers(final PiLocationAttributeModifier[] piLocationAttributeModifiers) {
            this.piLocationAttributeModifiers = piLocationAttributeModifiers;
            return this;
        }

        /**
         * Can be called more than once, and each call makes a separate PiModifier from the current
         * builder state. Arrays and other objects passed to the setters are shared by reference
         * rather than copied.
         */
        public PiModifier build() {
            return new PiModifier(this);
        }

    }


    /**
     * Copies the builder field by field. Later setter calls on the same builder do not change an
     * instance already built, but changes made inside a shared array do show through.
     */
    private PiModifier(final Builder builder) {
        this.name = builder.name;
        this.period = builder.period;
        this.validTime = builder.validTime;
        this.userDefinedDescriptions = builder.userDefinedDescriptions;
        this.modType = builder.modType;
        this.userId = builder.userId;
        this.creationTime = builder.creationTime;
        this.piTableRatingCurveModifier = builder.tableRatingCurveModifier;
        this.piLocationAttributeModifiers = builder.piLocationAttributeModifiers;
        this.piTimeValueTimeSeriesModifiers = builder.piTimeValueTimeSeriesModifiers;
        this.piConstantValueTimeSeriesModifiers = builder.piConstantValueTimeSeriesModifiers;
        this.piModuleParameterModifiers = builder.piModuleParameterModifiers;
        this.systemActivityDescriptor = builder.systemActivityDescriptor;
        this.modifierId = builder.modifierId;
    }


    /**
     * Returns 0 for a null array so callers can loop up to the count without a null check. For
     * example, a builder never given locationAttributeModifiers yields 0, while
     * getPiLocationAttributeModifier(0) on the same instance throws NullPointerException.
     */
    public int getLocationAttributeModifiersCount() {
        if (piLocationAttributeModifiers == null) return 0;
        return piLocationAttributeModifiers.length;
    }

    public PiLocationAttributeModifier getPiLocationAttributeModifier(int i) {
        return piLocationAttributeModifiers[i];
    }

    /**
     * Null when the builder's piTableRatingCurveModifier setter was never called; the same holds
     * for getPiModuleParameterModifiers and its setter.
     */
    public PiTableRatingCurveModifier getPiTableRatingCurveModifier() {
        return piTableRatingCurveModifier;
    }

    public PiModuleParameterModifiers getPiModuleParameterModifiers() {
        return piModuleParameterModifiers;
    }

    /**
     * Same null-to-zero rule as getLocationAttributeModifiersCount, applied to the time-value
     * series array.
     */
    public int getPiTimeValueModifiersCount() {
        if (piTimeValueTimeSeriesModifiers == null) return 0;
        return piTimeValueTimeSeriesModifiers.length;
    }

    public PiTimeValueTimeSeriesModifier getPiTimeValueTimeSeriesModifier(int i) {
        return piTimeValueTimeSeriesModifiers[i];
    }

    /**
     * Same null-to-zero rule, applied to the constant-value series array.
     */
    public int getPiConstantValueModifiersCount() {
        if (piConstantValueTimeSeriesModifiers == null) return 0;
        return piConstantValueTimeSeriesModifiers.length;
    }

    public PiConstantValueTimeSeriesModifier getPiConstantValueTimeSeriesModifier(int i) {
        return piConstantValueTimeSeriesModifiers[i];
    }

    /**
     * Long.MAX_VALUE unless validTime was set on the builder.
     */
    public long getValidTime() {
        return validTime;
    }

    public Period getPeriod() {
        return period;
    }

    public String getName() {
        return name;
    }

    public int getModifierId() {
        return modifierId;
    }

    public String getSystemActivityDescriptor() {
        return systemActivityDescriptor;
    }

    public Properties getUserDefinedDescriptions() {
        return userDefinedDescriptions;
    }

    public String getModType() {
        return modType;
    }

    public String getUserId() {
        return userId;
    }

    public long getCreationTime() {
        return creationTime;
    }

}

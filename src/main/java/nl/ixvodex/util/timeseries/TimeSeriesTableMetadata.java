/*
 * Describes and validates the column layout of a time-series table. Each column has a ColumnType
 * plus per-column settings held in parallel arrays of equal length. The constructor checks those
 * arrays and the allowed type combinations. It then stores the position of each single-occurrence
 * type (-1 when absent) and ascending position lists for the repeatable types. Callers read a
 * column's settings by table position, or walk the k-th qualifier, property, attribute or
 * flag-source column through the count/index pairs. remainNonSkippedColumns gives a compacted
 * layout without SKIPPED columns, and createParsers and createDateTimeFormats build helper arrays
 * aligned with the same positions.
 */
package nl.ixvodex.util.timeseries;

import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.Factory;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.Parser;

/**
 * Meta data for a table of time series.
 */
public final class TimeSeriesTableMetadata
{
    /**
     * Supported column types that classify a column as either a time related column or a column with specific content.
     */
    public enum ColumnType
    {
        /**
         * DATE_TIME, DATE and TIME give the observation time, and the FORECAST_ variants give the
         * forecast time. The constructor allows at most one column each of these and of LOCATION,
         * PARAMETER, COMMENT, UNIT and SAMPLE_ID. VALUE, FLAG, QUALIFIER, PROPERTY, ATTRIBUTE,
         * FLAG_SOURCE_COLUMN and SKIPPED may appear in any number of columns, except that
         * FLAG_SOURCE_COLUMN is capped at 128.
         */
        DATE_TIME, DATE, TIME, FORECAST_DATE_TIME, FORECAST_DATE, FORECAST_TIME, PARAMETER, LOCATION, QUALIFIER, COMMENT, FLAG, VALUE, UNIT, SKIPPED,
        SAMPLE_ID, PROPERTY, ATTRIBUTE, FLAG_SOURCE_COLUMN
    }

    private final String tableName;
    /**
     * Equals the length of every per-column array, because the constructor rejects arrays whose
     * length differs from columnTypes.
     */
    private final int columnCount;
    /**
     * Number of SKIPPED columns; when it is zero, remainNonSkippedColumns returns this instance as
     * it is.
     */
    private final int skippedColumnsCount;
    /**
     * This and the arrays below are parallel: element i of each array describes table column i.
     */
    private final ColumnType[] columnTypes;
    private final String[] columnNames;
    private final String[] columnPatterns;
    private final String[] columnLocationIds;
    private final String[] columnParameterIds;
    private final String[] columnUnits;
    private final String[] columnQualifierPrefixes;
    private final String[] columnPropertyKeys;
    private final String[] columnAttributeIds;
    private final String[] columnFlagSourceColumnIds;
    /**
     * A null entry means the column has no value parser, and createParsers leaves null at that
     * position.
     */
    private final Factory<Parser<TimeSeriesContentHandler>>[] columnValueParserFactories;
    private final int[] columnTimes;
    private final int[] columnDayOfMonths;
    /**
     * Each of these fields holds the position of the column with the matching type, or -1 when
     * there is none; indexOf fills them once in the constructor.
     */
    private final int dateTimeColumnIndex;
    private final int dateColumnIndex;
    private final int timeColumnIndex;
    private final int forecastDateTimeColumnIndex;
    private final int forecastDateColumnIndex;
    private final int forecastTimeColumnIndex;
    private final int locationIdColumnIndex;
    private final int parameterIdColumnIndex;
    private final int commentColumnIndex;
    /**
     * FLAG columns are not limited in number, so this holds the position of the first FLAG column
     * only.
     */
    private final int flagColumnIndex;
    private final int unitColumnIndex;
    private final int sampleIdColumnIndex;

    /**
     * Largest entries of columnTimes and columnDayOfMonths. The constructor requires a DATE or
     * DATE_TIME column, so the arrays they are taken from always have at least one element.
     */
    private final int columnMaxTime;
    private final int columnMaxDayOfMonth;

    /**
     * Table positions of every column of one repeatable type, in ascending order; each is
     * EMPTY_ARRAY when the table has no column of that type.
     */
    private final int[] attributeColumnIndices;
    private final int[] qualifierColumnIndices;
    private final int[] propertyColumnIndices;
    private final int[] flagSourceColumnIndices;

    public TimeSeriesTableMetadata(String tableName, ColumnType[] columnTypes, String[] columnNames, String[] columnPatterns, String[] columnLocationIds, String[] columnParameterIds, String[] columnUnits, Factory<Parser<TimeSeriesContentHandler>>[] columnValueParserFactories, int[] columnTimes, int[] columnDayOfMonths, String[] columnQualifierPrefixes, String[] columnPropertyKeys, String[] columnAttributeIds, String[] columnFlagSourceColumnIds)
    {
        // Rejects null arrays with IllegalArgumentException before any length or type check reads
        // them.
        if (columnTypes == null)
            throw new IllegalArgumentException("columnTypes == null");
        if (columnNames == null)
            throw new IllegalArgumentException("columnNames == null");
        if (columnPatterns == null)
            throw new IllegalArgumentException("columnPatterns == null");
        if (columnLocationIds == null)
            throw new IllegalArgumentException("columnLocationIds == null");
        if (columnParameterIds == null)
            throw new IllegalArgumentException("columnParameterIds == null");
        if (columnUnits == null)
            throw new IllegalArgumentException("columnUnits == null");
        if (columnValueParserFactories == null)
            throw new IllegalArgumentException("columnValueParserIds == null");
        if (columnTimes == null)
            throw new IllegalArgumentException("columnTimes == null");
        if (columnDayOfMonths == null)
            throw new IllegalArgumentException("columnDayOfMonths == null");
        if (columnQualifierPrefixes == null)
            throw new IllegalArgumentException("columnQualifierPrefixes == null");
        if (columnPropertyKeys == null)
            throw new IllegalArgumentException("columnPropertyKeys == null");
        if (columnFlagSourceColumnIds == null)
            throw new IllegalArgumentException("columnFlagSourceColumnIds == null");

        // All arrays must match columnTypes in length, so that any position valid in columnTypes
        // is valid in every other array.
        if (columnNames.length != columnTypes.length)
            throw new IllegalArgumentException("columnNames.length !=columnTypes.length");
        if (columnPatterns.length != columnTypes.length)
            throw new IllegalArgumentException("columnPatterns.length != columnTypes.length");
        if (columnLocationIds.length != columnTypes.length)
            throw new IllegalArgumentException("columnLocationIds.length != columnTypes.length");
        if (columnParameterIds.length != columnTypes.length)
            throw new IllegalArgumentException("columnParameterIds.length != columnTypes.length");
        if (columnUnits.length != columnTypes.length)
            throw new IllegalArgumentException("columnUnits.length != columnTypes.length");
        if (columnValueParserFactories.length != columnTypes.length)
            throw new IllegalArgumentException("columnValueParserIds.length != columnTypes.length");
        if (columnTimes.length != columnTypes.length)
            throw new IllegalArgumentException("columnTimes.length != columnTypes.length");
        if (columnDayOfMonths.length != columnTypes.length)
            throw new IllegalArgumentException("columnDayOfMonths.length != columnTypes.length");
        if (columnQualifierPrefixes.length != columnTypes.length)
            throw new IllegalArgumentException("columnQualifierPrefixes.length != columnTypes.length");
        if (columnPropertyKeys.length != columnTypes.length)
            throw new IllegalArgumentException("columnPropertyKeys.length != columnTypes.length");
        if (columnAttributeIds.length != columnTypes.length)
            throw new IllegalArgumentException("columnAttributeIds.length != columnTypes.length");
        if (columnFlagSourceColumnIds.length != columnTypes.length)
            throw new IllegalArgumentException("columnFlagSourceColumnIds.length != columnTypes.length");

        // Together with the check that follows, these allow only two ways to give the observation
        // time: one DATE_TIME column alone, or one DATE column with at most one TIME column. For
        // example, [DATE, TIME, VALUE] passes, while [DATE_TIME, TIME, VALUE] and [TIME, VALUE]
        // are rejected.
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.DATE_TIME) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.DATE_TIME) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.DATE) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.DATE) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.TIME) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.TIME) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.TIME) == 1 && ObjectArrayUtils.countReference(columnTypes, ColumnType.DATE) == 0)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.TIME) > 1 && ObjectArrayUtils.count(columnTypes, ColumnType.DATE) == 0");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.TIME) == 1 && ObjectArrayUtils.countReference(columnTypes, ColumnType.DATE_TIME) == 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.TIME) == 1 && ObjectArrayUtils.count(columnTypes, ColumnType.DATE_TIME) == 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.DATE) == 1 && ObjectArrayUtils.countReference(columnTypes, ColumnType.DATE_TIME) == 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.DATE) == 1 && ObjectArrayUtils.count(columnTypes, ColumnType.DATE_TIME) == 1");

        // The forecast columns follow the same pairing rules as the observation-time columns.
        // Unlike the observation time, no forecast column is required, so a table with none of
        // them passes.
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_DATE_TIME) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_DATE_TIME) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_DATE) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_DATE) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_TIME) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_TIME) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_TIME) == 1 && ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_DATE) == 0)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_TIME) > 1 && ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_DATE) == 0");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_TIME) == 1 && ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_DATE_TIME) == 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_TIME) == 1 && ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_DATE_TIME) == 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_DATE) == 1 && ObjectArrayUtils.countReference(columnTypes, ColumnType.FORECAST_DATE_TIME) == 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_DATE) == 1 && ObjectArrayUtils.count(columnTypes, ColumnType.FORECAST_DATE_TIME) == 1");

        // Each of these types may occur at most once, so the single position stored for it covers
        // every column of that type.
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.COMMENT) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.COMMENT) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.LOCATION) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.LOCATION) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.PARAMETER) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.PARAMETER) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.UNIT) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.PARAMETER) > 1");
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.SAMPLE_ID) > 1)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.SAMPLE_ID) == 0");

        // The table needs at least one VALUE or COMMENT column; for example, [DATE_TIME, COMMENT]
        // passes with no value column.
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.VALUE) == 0 && ObjectArrayUtils.countReference(columnTypes, ColumnType.COMMENT) == 0)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.VALUE) == 0 and ObjectArrayUtils.countReference(columnTypes, ColumnType.COMMENT) == 0");

        // An observation time is mandatory, through either a DATE_TIME or a DATE column.
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.DATE_TIME) == 0 && ObjectArrayUtils.countReference(columnTypes, ColumnType.DATE) == 0)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.DATE_TIME) == 0 && ObjectArrayUtils.count(columnTypes, ColumnType.DATE) == 0");

        // Limits the number of flag-source columns to 128; 128 such columns are still accepted.
        if (ObjectArrayUtils.countReference(columnTypes, ColumnType.FLAG_SOURCE_COLUMN) > 128)
            throw new IllegalArgumentException("ObjectArrayUtils.count(columnTypes, ColumnType.FLAG_SOURCE_COLUMN) > 128");

        this.tableName = tableName;
        // Equal to columnTypes.length, since the length checks above have passed.
        this.columnCount = columnNames.length;
        this.skippedColumnsCount = ObjectArrayUtils.countReference(columnTypes, ColumnType.SKIPPED);
        // clone() gives this instance its own arrays for these settings, so a caller that later
        // writes into its original arrays does not change them.
        this.columnTypes = columnTypes.clone();
        this.columnNames = columnNames.clone();
        this.columnPatterns = columnPatterns.clone();
        this.columnLocationIds = columnLocationIds.clone();
        this.columnParameterIds = columnParameterIds.clone();
        this.columnUnits = columnUnits.clone();
        this.columnQualifierPrefixes = columnQualifierPrefixes;
        this.columnPropertyKeys = columnPropertyKeys;
        this.columnAttributeIds = columnAttributeIds;
        this.columnFlagSourceColumnIds = columnFlagSourceColumnIds;
        this.columnValueParserFactories = columnValueParserFactories.clone();

        // The position lookups run on this.columnTypes. The count checks above guarantee that each
        // lookup finds the only column of that type, or returns -1.
        this.dateTimeColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.DATE_TIME);
        this.dateColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.DATE);
        this.timeColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.TIME);

        this.forecastDateTimeColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.FORECAST_DATE_TIME);
        this.forecastDateColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.FORECAST_DATE);
        this.forecastTimeColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.FORECAST_TIME);

        this.locationIdColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.LOCATION);
        this.parameterIdColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.PARAMETER);
        this.flagColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.FLAG);
        this.commentColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.COMMENT);
        this.unitColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.UNIT);
        this.sampleIdColumnIndex = ObjectArrayUtils.indexOf(this.columnTypes, ColumnType.SAMPLE_ID);

        // Per-column integers; the two maxima below are taken over the same values.
        this.columnTimes = IntArrayUtils.copyOf(columnTimes);
        this.columnDayOfMonths = columnDayOfMonths.clone();
        this.columnMaxTime = IntArrayUtils.max(columnTimes);
        this.columnMaxDayOfMonth = IntArrayUtils.max(columnDayOfMonths);
        // This check guarantees that dateColumnIndex is a real position whenever a time column
        // exists. The pattern checks that follow read columnPatterns[dateColumnIndex] only under
        // that condition.
        if (timeColumnIndex != -1 && dateColumnIndex == -1) {
            throw new IllegalArgumentException("Also specify a date column when time column is specified");
        }
        // With a time column present, the date and time patterns must be given together or both
        // left null. For example, a TIME column with a pattern next to a DATE column without one
        // is rejected.
        if (timeColumnIndex != -1 && columnPatterns[timeColumnIndex] != null && columnPatterns[dateColumnIndex] == null) {
            throw new IllegalArgumentException("Also specify a date pattern when a time pattern is specified");
        }
        if (timeColumnIndex != -1 && columnPatterns[dateColumnIndex] != null && columnPatterns[timeColumnIndex] == null) {
            throw new IllegalArgumentException("Also specify a time pattern when a date pattern is specified");
        }
        // Applies the same column and pattern pairing to the forecast date and forecast time
        // columns.
        if (forecastTimeColumnIndex != -1 && forecastDateColumnIndex == -1) {
            throw new IllegalArgumentException("Also specify a forecast date column when a forecast time column is specified");
        }
        if (forecastTimeColumnIndex != -1 && columnPatterns[forecastTimeColumnIndex] != null && columnPatterns[forecastDateColumnIndex] == null) {
            throw new IllegalArgumentException("Also specify a forecast date pattern when a forecast time pattern specified");
        }
        if (forecastTimeColumnIndex != -1 && columnPatterns[forecastDateColumnIndex] != null && columnPatterns[forecastTimeColumnIndex] == null) {
            throw new IllegalArgumentException("Also specify a forecast time pattern when a forecast date pattern specified");
        }
        // A unit may come from a VALUE column's own unit or from a UNIT column, never both. For
        // example, [DATE_TIME, UNIT, VALUE] with a non-null unit on the VALUE column is rejected,
        // while the same table with a null unit on the VALUE column passes.
        for (int i = 0; i < columnTypes.length; i++) {
            final ColumnType columnType = columnTypes[i];
            if (columnType == ColumnType.VALUE && columnUnits[i] != null && unitColumnIndex != -1) {
                throw new IllegalArgumentException("When unit specified for value column, unit column should not be specified");
            }
        }

        // These lists are built after all checks, so a rejected layout never reaches this point.
        this.attributeColumnIndices = getColumnIndices(this.columnTypes, ColumnType.ATTRIBUTE);
        this.qualifierColumnIndices = getColumnIndices(this.columnTypes, ColumnType.QUALIFIER);
        this.propertyColumnIndices = getColumnIndices(this.columnTypes, ColumnType.PROPERTY);
        this.flagSourceColumnIndices = getColumnIndices(this.columnTypes, ColumnType.FLAG_SOURCE_COLUMN);
    }

    /**
     * Counts the matching columns first so the result array has the exact size, then fills it in a
     * second pass in ascending order. For example, types [DATE_TIME, QUALIFIER, VALUE, QUALIFIER]
     * with QUALIFIER give count 2 and the result [1, 3]. With no match, it returns the shared
     * empty array instead of allocating.
     */
    private static int[] getColumnIndices(final ColumnType[] columnTypes, final ColumnType columnType)
    {
        int[] intArray;
        final int columnCount = ObjectArrayUtils.countReference(columnTypes, columnType);
        if (columnCount == 0)
            intArray = IntArrayUtils.EMPTY_ARRAY;
        else
        {
            intArray = new int[columnCount];
            int j = 0;
            for (int i = 0; i < columnTypes.length; i++)
                if (columnTypes[i] == columnType)
                    intArray[j++] = i;
        }
        return intArray;
    }

    /**
     * Returns the number of columns.
     */
    public int getColumnCount()
    {
        return columnCount;
    }

    /**
     * These per-column getters take a table position from 0 to getColumnCount() - 1; any other
     * position throws ArrayIndexOutOfBoundsException.
     */
    public ColumnType getColumnType(int index)
    {
        return columnTypes[index];
    }

    public String getColumnName(int index)
    {
        return columnNames[index];
    }

    public String[] getColumnNames()
    {
        // Returns a copy, so a caller that writes into the result does not change the stored
        // names.
        return columnNames.clone();
    }

    public String getColumnPattern(int index)
    {
        return columnPatterns[index];
    }

    public String getColumnLocationId(int index)
    {
        return columnLocationIds[index];
    }

    public String getColumnParameterId(int index)
    {
        return columnParameterIds[index];
    }

    public String getColumnQualifierPrefix(int index)
    {
        return columnQualifierPrefixes[index];
    }

    public String getColumnPropertyKey(int index)
    {
        return columnPropertyKeys[index];
    }

    public String getColumnAttributeId(int index)
    {
        return columnAttributeIds[index];
    }

    public String getFlagSourceColumnId(int index)
    {
        return columnFlagSourceColumnIds[index];
    }

    public int getColumnTime(int index)
    {
        return columnTimes[index];
    }

    public int getColumnDayOfMonth(int index)
    {
        return columnDayOfMonths[index];
    }

    /**
     * Precomputed in the constructor, so each call costs nothing instead of scanning every column.
     */
    public int getColumnMaxTime()
    {
        return columnMaxTime;
    }

    public int getColumnMaxDayOfMonth()
    {
        return columnMaxDayOfMonth;
    }

    public String getColumnUnit(int index)
    {
        return columnUnits[index];
    }

    public Factory<Parser<TimeSeriesContentHandler>> getColumnValueParserFactory(int index)
    {
        return columnValueParserFactories[index];
    }

    /**
     * These position getters return -1 when the table has no column of that type, so callers must
     * test for -1 before using the result as an array position.
     */
    public int getDateTimeColumnIndex()
    {
        return dateTimeColumnIndex;
    }

    public int getForecastDateTimeColumnIndex()
    {
        return forecastDateTimeColumnIndex;
    }

    public int getForecastDateColumnIndex()
    {
        return forecastDateColumnIndex;
    }

    public int getForecastTimeColumnIndex()
    {
        return forecastTimeColumnIndex;
    }

    public int getDateColumnIndex()
    {
        return dateColumnIndex;
    }

    public int getTimeColumnIndex()
    {
        return timeColumnIndex;
    }

    public int getLocationIdColumnIndex()
    {
        return locationIdColumnIndex;
    }

    public int getParameterIdColumnIndex()
    {
        return parameterIdColumnIndex;
    }

    public int getCommentColumnIndex()
    {
        return commentColumnIndex;
    }

    public int getFlagColumnIndex()
    {
        return flagColumnIndex;
    }

    public int getUnitColumnIndex()
    {
        return unitColumnIndex;
    }

    public int getSampleIdColumnIndex()
    {
        return sampleIdColumnIndex;
    }

    public String getDateTimeColumnName()
    {
        // Returns null when no DATE_TIME column exists. It can also return null when the column
        // exists but its name is null, so null alone does not show which case applies.
        final int index = this.dateTimeColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }

    public String getDateColumnName()
    {
        final int index = this.dateColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }


    public String getTimeColumnName()
    {
        final int index = this.timeColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }

    public String getForecastDateTimeColumnName()
    {
        final int index = this.forecastDateTimeColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }

    public String getForecastDateColumnName()
    {
        final int index = this.forecastDateColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }


    public String getForecastTimeColumnName()
    {
        final int index = this.forecastTimeColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }

    public String getLocationIdColumnName()
    {
        final int index = this.locationIdColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }

    public String getParameterIdColumnName()
    {
        final int index = this.parameterIdColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }

    public String getCommentColumnName()
    {
        final int index = this.commentColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }

    public String getFlagColumnName()
    {
        final int index = this.flagColumnIndex;
        if (index == -1)
            return null;
        return columnNames[index];
    }

    private final TimeSeriesTableMetadata requiredColumnsTimeSeriesTableMetadata = null;

    /**
     * Builds a layout that keeps only the non-SKIPPED columns, in their original order. A table
     * without skipped columns gets this same instance back.
     */
    public TimeSeriesTableMetadata remainNonSkippedColumns()
    {
        if (skippedColumnsCount == 0)
            return this;
        TimeSeriesTableMetadata res = requiredColumnsTimeSeriesTableMetadata;
        if (res != null)
            return res;

        // For example, 5 columns of which 2 are SKIPPED give room for 3 columns.
        int newCount = columnCount - skippedColumnsCount;
        ColumnType[] columnTypes = new ColumnType[newCount];
        String[] columnNames = new String[newCount];
        String[] columnPatterns = new String[newCount];
        String[] columnLocationIds = new String[newCount];
        String[] columnParameterIds = new String[newCount];
        String[] columnUnits = new String[newCount];
        String[] columnPropertyKeys = new String[newCount];
        String[] columnQualifierPrefixes = new String[newCount];
        String[] columnAttributeIds = new String[newCount];
        String[] columnFlagSourceColumnIds = new String[newCount];
        int[] columnTimes = new int[newCount];
        int[] columnDayOfMonths = new int[newCount];
        @SuppressWarnings("unchecked")
        Factory<Parser<TimeSeriesContentHandler>>[] columnValueParserFactory = new Factory[newCount];

        // j is the next free slot in the compacted arrays, while i walks every original column.
        // Each kept column copies all its per-column settings to the same slot j, so the arrays
        // stay parallel.
        int j = 0;
        for (int i = 0; i < columnCount; i++)
        {
            if (this.columnTypes[i] == ColumnType.SKIPPED)
                continue;
            columnTypes[j] = this.columnTypes[i];
            columnNames[j] = this.columnNames[i];
            columnPatterns[j] = this.columnPatterns[i];
            columnLocationIds[j] = this.columnLocationIds[i];
            columnParameterIds[j] = this.columnParameterIds[i];
            columnUnits[j] = this.columnUnits[i];
            columnValueParserFactory[j] = this.columnValueParserFactories[i];
            columnTimes[j] = this.columnTimes[i];
            columnDayOfMonths[j] = this.columnDayOfMonths[i];
            columnQualifierPrefixes[j] = this.columnQualifierPrefixes[i];
            columnPropertyKeys[j] = this.columnPropertyKeys[i];
            columnAttributeIds[j] = this.columnAttributeIds[i];
            columnFlagSourceColumnIds[j] = this.columnFlagSourceColumnIds[i];
            j++;
        }
        // Shrink the arrays to the number of copied columns
        if (j != columnCount)
        {
            columnTypes = ObjectArrayUtils.resize(columnTypes, new ColumnType[j]);
            columnNames = ObjectArrayUtils.resize(columnNames, new String[j]);
            columnPatterns = ObjectArrayUtils.resize(columnPatterns, new String[j]);
            columnLocationIds = ObjectArrayUtils.resize(columnLocationIds, new String[j]);
            columnParameterIds = ObjectArrayUtils.resize(columnParameterIds, new String[j]);
            columnValueParserFactory = ObjectArrayUtils.resize(columnValueParserFactory, new Factory[j]);
            columnUnits = ObjectArrayUtils.resize(columnUnits, new String[j]);
            columnTimes = IntArrayUtils.resize(columnTimes, j);
            columnDayOfMonths = IntArrayUtils.resize(columnDayOfMonths, j);
            columnPropertyKeys = ObjectArrayUtils.resize(columnPropertyKeys, new String[j]);
            columnQualifierPrefixes = ObjectArrayUtils.resize(columnQualifierPrefixes, new String[j]);
            columnAttributeIds = ObjectArrayUtils.resize(columnAttributeIds, new String[j]);
            columnFlagSourceColumnIds = ObjectArrayUtils.resize(columnFlagSourceColumnIds, new String[j]);
        }
        // The new layout goes through the full constructor again, which recomputes every position
        // for the compacted order. For example, [DATE_TIME, SKIPPED, SKIPPED, LOCATION, VALUE]
        // becomes [DATE_TIME, LOCATION, VALUE], and the LOCATION position moves from 3 to 1. The
        // constructor's type checks do not count SKIPPED, so dropping those columns leaves every
        // type count unchanged.
        return new TimeSeriesTableMetadata(tableName, columnTypes, columnNames, columnPatterns, columnLocationIds, columnParameterIds, columnUnits, columnValueParserFactory, columnTimes, columnDayOfMonths, columnQualifierPrefixes, columnPropertyKeys, columnAttributeIds, columnFlagSourceColumnIds);
    }

    /**
     * Each call creates fresh parser instances, one for each column that has a factory, placed at
     * that column's position. Any exception thrown by a factory propagates out, and the partly
     * filled array is not returned.
     */
    @SuppressWarnings({"unchecked"})
    public Parser<TimeSeriesContentHandler>[] createParsers() throws Exception
    {
        Parser<TimeSeriesContentHandler>[] res = new Parser[columnCount];
        for (int i = 0; i < res.length; i++)
        {
            Factory<Parser<TimeSeriesContentHandler>> factory = columnValueParserFactories[i];
            if (factory != null)
                res[i] = factory.create();
        }
        return res;
    }

    public FastDateFormat[] createDateTimeFormats(final TimeZone timeZone)
    {
        // The result is indexed by table position: columns without a pattern get null, and every
        // column with a pattern gets its own format.
        final FastDateFormat[] res = new FastDateFormat[columnCount];
        for (int i = 0; i < res.length; i++)
        {
            String pattern = columnPatterns[i];
            if (pattern != null)
            {
                final ColumnType columnType = columnTypes[i];
                // TIME and FORECAST_TIME columns hold a time of day parsed on its own, without a
                // date.
                final boolean timeColumn = columnType == ColumnType.TIME || columnType == ColumnType.FORECAST_TIME;
                // A zone that uses daylight saving time is rejected, but only when a time column
                // with a pattern exists. For example, a zone with daylight saving time plus a
                // patterned TIME column throws, and the message names both the zone and the
                // column.
                if (timeColumn && timeZone.useDaylightTime())
                    throw new IllegalArgumentException("Time zone with daylight saving time not allowed with separate time column " + timeZone + ' ' + columnNames[i]);

                // Time columns are parsed in GMT, so their result does not depend on the caller's
                // zone; all other patterned columns use the given zone. Locale.US keeps parsing
                // independent of the default locale.
                final TimeZone tz = timeColumn ? TimeZoneUtils.GMT : timeZone;
                res[i] = FastDateFormat.getInstance(pattern, tz, Locale.US, null);
            }
        }
        return res;
    }

    /**
     * These count/index pairs map the k-th column of one type to its table position. For example,
     * with qualifier columns at positions 2 and 5, getQualifierColumnCount() returns 2 and
     * getQualifierColumnIndex(1) returns 5.
     */
    public int getQualifierColumnCount()
    {
        return qualifierColumnIndices.length;
    }

    public int getQualifierColumnIndex(int qualifierIndex)
    {
        return qualifierColumnIndices[qualifierIndex];
    }

    public int getPropertyColumnCount()
    {
        return propertyColumnIndices.length;
    }

    public int getPropertyColumnIndex(int propertyIndex)
    {
        return propertyColumnIndices[propertyIndex];
    }

    public int getAttributeColumnCount()
    {
        return attributeColumnIndices.length;
    }

    public int getAttributeColumnIndex(int attributeIndex)
    {
        return attributeColumnIndices[attributeIndex];
    }

    public int getFlagSourceColumnCount()
    {
        return flagSourceColumnIndices.length;
    }

    public int getFlagSourceColumnIndex(int flagSourceColumnIndex)
    {
        return flagSourceColumnIndices[flagSourceColumnIndex];
    }

    /**
     * Returns true as soon as any column has a non-null name, and false only when every name is
     * null.
     */
    public boolean containsColumnNames()
    {
        for (String columnName : columnNames)
        {
            if (columnName != null)
                return true;
        }
        return false;
    }

    public boolean hasValueColumn()
    {
        // True only when exactly one column has type VALUE; no VALUE column, or two or more, gives
        // false.
        return ObjectArrayUtils.countReference(columnTypes, ColumnType.VALUE) == 1;
    }

    public boolean hasCommentColumn()
    {
        // The constructor allows at most one COMMENT column, so this is true exactly when the
        // table has a COMMENT column.
        return ObjectArrayUtils.countReference(columnTypes, ColumnType.COMMENT) == 1;
    }
}

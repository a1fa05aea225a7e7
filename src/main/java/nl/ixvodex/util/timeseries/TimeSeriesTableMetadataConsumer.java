package nl.ixvodex.util.timeseries;

/**
 * Interface for time series table consumers with metadata
 */
public interface TimeSeriesTableMetadataConsumer {

    /**
     * Sets the metadata for this table.
     * @param timeSeriesTableMetadata the metadata for this table
     */
    void setTimeSeriesTableMetadata(TimeSeriesTableMetadata timeSeriesTableMetadata);
}

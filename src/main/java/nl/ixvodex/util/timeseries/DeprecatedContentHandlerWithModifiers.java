/*
 * Deprecated content handler that adds setters for a modifier's valid, start and end times and its
 * type.
 */
package nl.ixvodex.util.timeseries;

@Deprecated
public interface DeprecatedContentHandlerWithModifiers extends TimeSeriesContentHandler {
  @Deprecated
  void setModifierValidTime(long value);

  @Deprecated
  void setModifierStartTime(long value);

  @Deprecated
  void setModifierEndTime(long value);

  @Deprecated
  void setModifierType(String value);

}

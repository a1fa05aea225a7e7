/*
 * Nineteen flag source constants, each with a byte code and a short string id (null for NONE). The
 * static block builds two lookup tables: one indexed by byte code and one map keyed by id. These
 * turn stored bytes or text back into constants. Codes must stay unique and dense from 0 upward
 * for the array table to fill correctly.
 */
package nl.ixvodex.util.timeseries;

import java.util.HashMap;
import java.util.Map;

public enum FlagSource {
  NONE(0, null),
  MANUAL(1, "MAN"),
  IMPORTED(2, "IMP"),
  MODIFIER(3, "MOD"),
  SOFT_MIN(4, "SN"),
  HARD_MIN(5, "HN"),
  SOFT_MAX(6, "SX"),
  HARD_MAX(7, "HX"),
  RATE_OF_RISE(8, "ROR"),
  RATE_OF_FALL(9, "ROF"),
  SAME_READING(10, "SR"),
  TEMPORARY_SHIFT(11, "TS"),
  SERIES_COMPARISON(12, "SC"),
  FLAGS_COMPARISON(13, "FC"),
  SPATIAL_HOMOGENEITY(14, "SH"),
  MANN_KENDALL(15, "MK"),
  START_FLAG_PERSISTENCY(16, "SFP"),
  SECONDARY_VALIDATION_FLAG_PERSISTENCY(17, "SVP"),
  CONDITIONAL_AGGREGATION(18, "CA");

  private static final Map<String, FlagSource> MAP;
  private static final FlagSource[] TYPES;

  private final byte byteFlag;
  private final String id;

  static {
    final FlagSource[] sources = FlagSource.class.getEnumConstants();
    MAP = new HashMap<String, FlagSource>(sources.length);
    TYPES = new FlagSource[sources.length];
    for (final FlagSource source : sources) {
      MAP.put(source.id, source);
      TYPES[source.byteFlag] = source;
    }
  }

  /**
   * Codes outside 0..18 give null rather than an exception.
   */
  public static FlagSource get(final byte byteFlag) {
    if (byteFlag < 0) return null;
    if (byteFlag >= FlagSource.TYPES.length) return null;
    return FlagSource.TYPES[byteFlag];
  }

  /**
   * An unknown id gives null. A null id gives NONE, because NONE is stored in the HashMap under
   * the null key.
   */
  public static FlagSource get(final String id) {
    return MAP.get(id);
  }

  FlagSource(final int byteFlag, final String id) {
    this.byteFlag = (byte) byteFlag;
    this.id = id;
  }

  public byte toByte() {
    return byteFlag;
  }

  public String getId() {
    return id;
  }

}

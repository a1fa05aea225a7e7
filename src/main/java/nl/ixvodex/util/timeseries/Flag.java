/*
 * Thirteen flag constants, each pairing a source (original, corrected, completed) with a quality
 * (reliable, doubtful, unreliable) and carrying a byte code for compact storage. get(byte) turns a
 * stored code back into a constant through a table that the static block fills by code. The to*
 * methods change one dimension and keep the other, so a corrected doubtful value made reliable
 * becomes CORRECTED_RELIABLE. DELETED has no source, and every to* path refuses it with
 * IllegalStateException.
 */
package nl.ixvodex.util.timeseries;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import nl.ixvodex.util.Utf8EncodedPropertiesResourceLoader;

public enum Flag {
  ORIGINAL_RELIABLE(0, Flag.Source.ORIGINAL, Flag.Quality.RELIABLE, "Flag.original_reliable"),
  CORRECTED_RELIABLE(1, Flag.Source.CORRECTED, Flag.Quality.RELIABLE, "Flag.corrected_reliable"),
  COMPLETED_RELIABLE(2, Flag.Source.COMPLETED, Flag.Quality.RELIABLE, "Flag.completed_reliable"),
  ORIGINAL_DOUBTFUL(3, Flag.Source.ORIGINAL, Flag.Quality.DOUBTFUL, "Flag.original_doubtful"),
  CORRECTED_DOUBTFUL(4, Flag.Source.CORRECTED, Flag.Quality.DOUBTFUL, "Flag.corrected_doubtful"),
  COMPLETED_DOUBTFUL(5, Flag.Source.COMPLETED, Flag.Quality.DOUBTFUL, "Flag.completed_doubtful"),
  ORIGINAL_UNRELIABLE(6, Flag.Source.ORIGINAL, Flag.Quality.UNRELIABLE, "Flag.original_unreliable"),
  CORRECTED_UNRELIABLE(7, Flag.Source.CORRECTED, Flag.Quality.UNRELIABLE, "Flag.corrected_unreliable"),
  COMPLETED_UNRELIABLE(8, Flag.Source.COMPLETED, Flag.Quality.UNRELIABLE, "Flag.completed_unreliable"),
  ORIGINAL_MISSING(9, Flag.Source.ORIGINAL, Flag.Quality.UNRELIABLE, "Flag.original_missing"),
  DELETED(10, null, Flag.Quality.UNRELIABLE, "Flag.deleted"),
  SET_FLAG_ONLY_TO_ORIGINAL_RELIABLE(11, Flag.Source.ORIGINAL, Flag.Quality.RELIABLE, "Flag.set_original_reliable"),
  SET_FLAG_ONLY_TO_ORIGINAL_UNRELIABLE(12, Flag.Source.ORIGINAL, Flag.Quality.UNRELIABLE, "Flag.set_original_unreliable");

  private final Source source;
  private final Quality quality;
  /**
   * Indexed by byte code rather than ordinal. The codes must stay unique and run densely from 0 to
   * the constant count minus one, or the static block overwrites entries or goes out of bounds.
   */
  private static final Flag[] TYPES;

  /**
   * Gives null for codes outside the table rather than throwing. For example, get((byte) 3) gives
   * ORIGINAL_DOUBTFUL, and both -1 and 13 give null.
   */
  public static Flag get(final byte byteFlag) {
    if (byteFlag < 0) return null;
    if (byteFlag >= Flag.TYPES.length) return null;
    return Flag.TYPES[byteFlag];
  }

  public enum Source {
    ORIGINAL, COMPLETED, CORRECTED
  }

  public enum Quality {
    RELIABLE, DOUBTFUL, UNRELIABLE
  }

  private final byte byteFlag;
  private final String name;
  private final String localizedName;

  static {
    // Runs after every constant has been constructed, so each byteFlag is already set when the
    // table is filled.
    final Flag[] values = Flag.class.getEnumConstants();
    TYPES = new Flag[values.length];
    for (final Flag val : values)
      Flag.TYPES[val.byteFlag] = val;
  }

  Flag(final int byteFlag, final Source source, final Quality quality, final String resourceKey) {
    this.byteFlag = (byte) byteFlag;
    this.source = source;
    this.quality = quality;
    // Derived from the constant name, for example ORIGINAL_RELIABLE becomes "original reliable".
    // This is also what toString returns.
    this.name = super.name().toLowerCase().replace('_', ' ');

    String localizedName;
    try {
      // If the key is missing from the bundle, the plain derived name is used instead, so
      // construction never fails on a missing translation.
      localizedName = C.BUNDLE.getString(resourceKey);
    } catch (MissingResourceException e) {
      localizedName = this.name;
    }

    this.localizedName = localizedName;
  }

  public byte toByte() {
    return byteFlag;
  }

  public boolean isOriginal() {
    return source == Source.ORIGINAL;
  }

  public boolean isCorrected() {
    return source == Source.CORRECTED;
  }

  public boolean isCompleted() {
    return source == Source.COMPLETED;
  }

  public boolean isReliable() {
    return quality == Quality.RELIABLE;
  }

  public boolean isDoubtful() {
    return quality == Quality.DOUBTFUL;
  }

  public boolean isUnreliable() {
    return quality == Quality.UNRELIABLE;
  }

  /**
   * Only ORIGINAL has a dedicated missing flag. For corrected and completed sources, missing is
   * the same as unreliable.
   */
  public Flag toMissing() {
    if (this == DELETED) throw new IllegalStateException("this == DELETED");
    switch (source) {
      case ORIGINAL:
        return ORIGINAL_MISSING;
      case CORRECTED:
        return CORRECTED_UNRELIABLE;
      case COMPLETED:
        return COMPLETED_UNRELIABLE;
      default:
        throw new RuntimeException();
    }
  }

  public Flag toUnreliable() {
    if (this == DELETED) throw new IllegalStateException("this == DELETED");
    switch (source) {
      case ORIGINAL:
        return ORIGINAL_UNRELIABLE;
      case CORRECTED:
        return CORRECTED_UNRELIABLE;
      case COMPLETED:
        return COMPLETED_UNRELIABLE;
      default:
        throw new RuntimeException();
    }
  }

  public Flag toReliable() {
    if (this == DELETED) throw new IllegalStateException("this == DELETED");
    switch (source) {
      case ORIGINAL:
        return ORIGINAL_RELIABLE;
      case CORRECTED:
        return CORRECTED_RELIABLE;
      case COMPLETED:
        return COMPLETED_RELIABLE;
      default:
        throw new RuntimeException();
    }
  }

  public Flag toDoubtful() {
    if (this == DELETED) throw new IllegalStateException("this == DELETED");
    switch (source) {
      case ORIGINAL:
        return ORIGINAL_DOUBTFUL;
      case CORRECTED:
        return CORRECTED_DOUBTFUL;
      case COMPLETED:
        return COMPLETED_DOUBTFUL;
      default:
        throw new RuntimeException();
    }
  }

  /**
   * When missing is true, the current quality is ignored and ORIGINAL_MISSING is returned.
   * Otherwise the quality is kept, so CORRECTED_DOUBTFUL becomes ORIGINAL_DOUBTFUL.
   */
  public Flag toOriginal(final boolean missing) {
    if (this == DELETED) throw new IllegalStateException("this == DELETED");
    if (missing) return ORIGINAL_MISSING;
    switch (quality) {
      case RELIABLE:
        return ORIGINAL_RELIABLE;
      case DOUBTFUL:
        return ORIGINAL_DOUBTFUL;
      case UNRELIABLE:
        return ORIGINAL_UNRELIABLE;
      default:
        throw new RuntimeException();
    }
  }

  public Flag toQuality(final Quality quality) {
    switch (quality) {
      case RELIABLE:
        return toReliable();
      case DOUBTFUL:
        return toDoubtful();
      case UNRELIABLE:
        return toUnreliable();
      default:
        throw new RuntimeException("Unknown source!");
    }
  }

  /**
   * ORIGINAL goes through toOriginal(false), so a source change never produces ORIGINAL_MISSING.
   * ORIGINAL_MISSING itself has quality UNRELIABLE, so toCorrected on it gives
   * CORRECTED_UNRELIABLE.
   */
  public Flag toSource(final Source source) {
    switch (source) {
      case ORIGINAL:
        return toOriginal(false);
      case CORRECTED:
        return toCorrected();
      case COMPLETED:
        return toCompleted();
      default:
        throw new RuntimeException("Unknown source!");
    }
  }

  public Flag toCorrected() {
    if (this == DELETED) throw new IllegalStateException("this == DELETED");
    switch (quality) {
      case RELIABLE:
        return CORRECTED_RELIABLE;
      case DOUBTFUL:
        return CORRECTED_DOUBTFUL;
      case UNRELIABLE:
        return CORRECTED_UNRELIABLE;
      default:
        throw new RuntimeException();
    }
  }

  public Flag toCompleted() {
    if (this == DELETED) throw new IllegalStateException("this == DELETED");
    switch (quality) {
      case RELIABLE:
        return COMPLETED_RELIABLE;
      case DOUBTFUL:
        return COMPLETED_DOUBTFUL;
      case UNRELIABLE:
        return COMPLETED_UNRELIABLE;
      default:
        throw new RuntimeException();
    }
  }

  public String getName() {
    return name;
  }

  /**
   * The text from the resource bundle for the default locale, or the same as getName when the key
   * is absent.
   */
  public String getLocaleName() {
    return localizedName;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Kept in a nested interface so the bundle is loaded on first use from a constructor. It then
   * does not depend on a static field of the enum that is not yet initialized while the constants
   * are still being built.
   */
  private interface C {
    static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Flag.class.getName(), Locale.getDefault(), Utf8EncodedPropertiesResourceLoader.INSTANCE);
  }

}

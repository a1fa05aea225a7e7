/*
 * Reads coverages from older stored layouts. There are four kinds: grids with a number-type
 * header, float grids, short grids and longitudinal profiles. The caller has already read the
 * version string and passes it in, and only "1.0" is accepted. The three grid readers share one
 * path: unmarshalGeometry picks the geometry first, the value range is read, and the value bytes
 * come from unmarshalCompressedBytes or, for unmarshalGridCoverage, are left in a resource. A
 * GeometryMismatchException from the Coverage constructor is then either rethrown or turned into
 * an IOException. unmarshalGeometry decides whether the embedded geometry, the previous coverage's
 * geometry or the caller's default geometry is used.
 */
package nl.ixvodex.util.coverage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.ByteArrayResource;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.io.FilePointer;

/**
 * The class contains unmarshalling code for the older coverage formats
 *
 */
public final class ObsoleteCoverageFormats {
  /**
   * Largest block allocated at once by unmarshalCompressedBytes. A length up to this is read in
   * one array; longer blocks are read in pieces of this size.
   */
  private static final int READ_CHUNK_SIZE = 64 * 1024;

  private ObsoleteCoverageFormats() {
  }

  /**
   * Reads a geometry flag, a float min and max, a number type id, and for integer types a missing
   * value, resolution and offset. The value block follows. When resource is null the block is read
   * into memory; otherwise only its length is read and the Coverage refers into resource.
   */
  public static Coverage unmarshalGridCoverage(String version, DataInput in, FilePointer filePointer, ByteArrayResource resource,
                                        Coverage previousGridCoverage, Geometry defaultGeometry) throws IOException {
    if (!version.equals("1.0"))
      throw new IOException("Illegal format; Unknown version format;" + version);

    // This layout stores the geometry flag as a single byte; the float and short readers store it
    // as an int.
    boolean containsGeometry = in.readByte() != 0;
    Geometry geometry = unmarshalGeometry(in, previousGridCoverage, defaultGeometry, containsGeometry);

    float minValue = in.readFloat();
    float maxValue = in.readFloat();
    // min and max must be NaN together or not at all. A single NaN means the header is
    // inconsistent.
    if (Float.isNaN(minValue) ^ Float.isNaN(maxValue))
      throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");

    // A NaN min selects status 3, any other min selects 0; the same rule is used in the float and
    // short readers.
    int missingsStatus = Float.isNaN(minValue) ? 3 : 0;
    int numberTypeIntId = in.readByte();
    NumberType numberType = NumberType.getByIntId(numberTypeIntId);
    if (numberType == null)
      throw new IOException("Unknown number type " + numberTypeIntId);
    int missingValue;
    float valueResolution;
    float valueOffset;

    // Only integer number types carry a missing value, resolution and offset in the stream. Float
    // types get Integer.MIN_VALUE and NaN placeholders without reading anything.
    if (numberType.isInteger()) {
      missingValue = in.readInt();
      valueResolution = in.readFloat();
      valueOffset = in.readFloat();
    }
    else {
      missingValue = Integer.MIN_VALUE;
      valueResolution = Float.NaN;
      valueOffset = Float.NaN;
    }

    try {
      // Without a resource the bytes are read from in. With one, filePointer is moved by the block
      // length, and the position that move returns, cast to int, becomes the coverage's offset
      // into resource.
      if (resource == null) {
        byte[] compressedValues = unmarshalCompressedBytes(in);
        return new Coverage(geometry, compressedValues, minValue, maxValue, missingsStatus, numberType, valueResolution, valueOffset, missingValue);
      }
      else {
        int compressedLength = in.readInt();
        if (compressedLength < 0)
          throw new IOException("Illegal format; negative byte count " + compressedLength);
        // Skip over the compressed values
        int resourcePos = (int) filePointer.move(compressedLength);
        return new Coverage(geometry, resource, resourcePos, compressedLength, minValue, maxValue, missingsStatus, numberType, valueResolution, valueOffset, missingValue);
      }
    }
    catch (GeometryMismatchException e) {
      if (defaultGeometry != null) {
        assert e.getGeometry() == defaultGeometry;
        throw e;
      }
      if (previousGridCoverage != null && previousGridCoverage.getGeometry() == e.getGeometry())
        throw new IOException("Values size not equal to previous embedded geometry size " + e.getMessage());
      throw new IOException("Values size not equal to embedded geometry size " + e.getMessage());
    }
  }

  public static Coverage unmarshalFloatGrid(String version, DataInput in, Coverage previousGridCoverage, Geometry defaultGeometry)
          throws IOException {
    if (!version.equals("1.0"))
      throw new IOException("Illegal format; Unknown version format;" + version);

    // The flag is an int here, unlike the byte flag in unmarshalGridCoverage.
    boolean containsGeometry = in.readInt() != 0;
    Geometry geometry = unmarshalGeometry(in, previousGridCoverage, defaultGeometry, containsGeometry);

    float minValue = in.readFloat();
    float maxValue = in.readFloat();
    if (Float.isNaN(minValue) ^ Float.isNaN(maxValue))
      throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");

    int missingsStatus = Float.isNaN(minValue) ? 3 : 0;
    byte[] compressedBytes = unmarshalCompressedBytes(in);
    try {
      return new Coverage(geometry, compressedBytes, minValue, maxValue, missingsStatus, NumberType.FLOAT, Float.NaN, Float.NaN, Integer.MIN_VALUE);
    }
    catch (GeometryMismatchException e) {
      if (defaultGeometry != null) {
        assert e.getGeometry() == defaultGeometry;
        throw e;
      }
      if (previousGridCoverage != null && previousGridCoverage.getGeometry() == e.getGeometry())
        throw new IOException("Values size not equal to previous embedded geometry size " + e.getMessage());
      throw new IOException("Values size not equal to embedded geometry size " + e.getMessage());
    }
  }

  /**
   * Values are 16-bit integers with a stored missing value, resolution and offset. The float min
   * and max are derived from the short extremes.
   */
  public static Coverage unmarshalShortGrid(String version, DataInput in, Coverage previousGridCoverage, Geometry defaultGeometry) throws IOException {
    if (!version.equals("1.0"))
      throw new IOException("Illegal format; Unknown version format;" + version);
    boolean containsGeometry = in.readInt() != 0;
    Geometry geometry = unmarshalGeometry(in, previousGridCoverage, defaultGeometry, containsGeometry);
    short shortMinValue = in.readShort();
    short shortMaxValue = in.readShort();
    short missingValue = in.readShort();
    float valueResolution = in.readFloat();
    float valueOffset = in.readFloat();
    // Calculate float values for short min and max
    float minValue = shortMinValue == missingValue ? Float.NaN : valueOffset + valueResolution * shortMinValue;
    float maxValue = shortMinValue == missingValue ? Float.NaN : valueOffset + valueResolution * shortMaxValue;

    // Check min and max values
    if (Float.isNaN(minValue) ^ Float.isNaN(maxValue))
      throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");
    int missingsStatus = Float.isNaN(minValue) ? 3 : 0;

    byte[] compressedBytes = unmarshalCompressedBytes(in);
    try {
      return new Coverage(geometry, compressedBytes, minValue, maxValue, missingsStatus, NumberType.INT16, valueResolution, valueOffset, missingValue);
    }
    catch (GeometryMismatchException e) {
      if (defaultGeometry != null) {
        assert e.getGeometry() == defaultGeometry;
        throw e;
      }
      if (previousGridCoverage != null && previousGridCoverage.getGeometry() == e.getGeometry())
        throw new IOException("Values size not equal to previous embedded geometry size " + e.getMessage());
      throw new IOException("Values size not equal to embedded geometry size " + e.getMessage());
    }
  }

  /**
   * Reads an int length followed by that many bytes. A negative length is rejected. readFully
   * throws EOFException if the stream ends before the stated length.
   */
  private static byte[] unmarshalCompressedBytes(DataInput in) throws IOException {
    int uncompressedSize = in.readInt();
    if (uncompressedSize < 0)
      throw new IOException("Illegal format; negative byte count " + uncompressedSize);
    if (uncompressedSize <= READ_CHUNK_SIZE) {
      byte[] res = new byte[uncompressedSize];
      in.readFully(res);
      return res;
    }
    // read in chunks so memory grows only with the bytes actually present
    ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
    byte[] buffer = new byte[READ_CHUNK_SIZE];
    int remaining = uncompressedSize;
    while (remaining > 0) {
      int n = Math.min(remaining, buffer.length);
      in.readFully(buffer, 0, n);
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  private static Geometry unmarshalGeometry(final DataInput in, final Coverage previousGridCoverage
          , final Geometry defaultGeometry
          , final boolean containsGeometry)
          throws IOException {

    // An embedded geometry is always read to keep the stream position right. If a default geometry
    // is given, the default is what gets returned. The "irregular" type is only skipped and the
    // default is returned, without checking here whether a default exists.
    if (containsGeometry) {
      String typeName = in.readUTF();
      if (typeName.equals("irregular")) {
        skipIrregularGridGeometry(in, defaultGeometry);
        return defaultGeometry;
      }
      final GeometryType geometryType = GeometryType.get(typeName);
      if (geometryType == null)
        throw new IOException("Unknown geometry type " + typeName);

      Geometry geometry = geometryType.getUnmarshaller().unmarshal(in);
      // With no default, a non-geo-referenced grid is refused, while any other embedded geometry
      // is used as read. With a default, the embedded rows and columns must match it, and then the
      // default object replaces the embedded one.
      if (defaultGeometry == null) {
        if (geometry instanceof NonGeoReferencedGridGeometry)
          throw new IOException("Geometry should be specified");
      }
      else {
        if (geometry.getRows() != defaultGeometry.getRows())
          throw new IOException("Number of rows of specified geometry " + geometry.getRows() + " does not math number of rows in stored grid " + defaultGeometry.getRows());
        if (geometry.getCols() != defaultGeometry.getCols())
          throw new IOException("Number of cols of specified geometry " + geometry.getCols() + " does not math number of cols stored grid " + defaultGeometry.getCols());
        geometry = defaultGeometry;
      }
      return geometry;
    }
    else {
      if (previousGridCoverage != null)
        return previousGridCoverage.getGeometry();
      if (defaultGeometry == null)
        throw new GeometryUnavailableException();
      return defaultGeometry;
    }
  }

  /**
   * Reads past an irregular grid definition without building it. It keeps only the cell count and
   * checks it against the given geometry's size. The string and two ints after the count are read
   * and discarded.
   */
  private static void skipIrregularGridGeometry(DataInput in, Geometry geometry) throws IOException {
    String check = in.readUTF();
    if (!check.equals("IrregularGridDefinition"))
      throw new IOException("Illegal format; IrregularGridDefinition tag missing;" + check);
    String version = in.readUTF();
    if (!version.equals("1.0"))
      throw new IOException("Illegal format; Unknown version format;" + version);

    int res = in.readInt();
    in.readUTF();
    in.readInt();
    in.readInt();

    // Each cell takes three 8-byte values, so 100 cells skip 3 * 100 * 8 = 2400 bytes. skipBytes
    // may skip fewer than asked, and a short skip is treated as an error.
    int n = in.skipBytes(3 * res * 8);
    if (n != 3 * res * 8) throw new IOException();

    if (geometry.size() != res)
      throw new IOException("Marshalled IrregularGridDefinition should be the same as default Geometry");
  }

  /**
   * Reads label and value pairs into a float array the size of defaultGeometry. defaultGeometry
   * must therefore be non-null. The pair count is either stored in the stream or taken from the
   * previous coverage.
   */
  public static Coverage unmarshalLongitudinalProfile(String version, DataInput in, Coverage previousCoverage, Geometry defaultGeometry) throws IOException {
    if (!version.equals("1.0"))
      throw new IOException("Illegal format; Unknown version format;" + version);

    boolean containsProfileSize = in.readInt() != 0;
    if (previousCoverage == null && !containsProfileSize)
      throw new IOException("previousGridCoverage == null && !containsProfileSize");
    // When the count is absent, previousCoverage must be non-null; the check just above guarantees
    // that.
    int profileSize = containsProfileSize ? in.readInt() : previousCoverage.getObsoleteProfileSize();
    float[] values = new float[defaultGeometry.size()];
    Arrays.fill(values, Float.NaN);
    for (int i = 0; i < profileSize; i++) {
      String label = in.readUTF();
      float value = in.readFloat();
      int index = defaultGeometry.indexOfLabel(label);
      // Labels that defaultGeometry does not know are read and dropped, and their cells stay NaN.
      // A label that appears twice keeps the value read last.
      if (index != -1)
        values[index] = value;
    }
    Coverage res = new Coverage(defaultGeometry, values, Float.NaN);
    // Saves the pair count on the result, so the next record may omit it and reuse it from this
    // coverage.
    res.setObsoleteProfileSize(profileSize);
    return res;
  }
}

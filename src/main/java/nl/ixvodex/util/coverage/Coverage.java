package nl.ixvodex.util.coverage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.ByteArrayResource;
import nl.ixvodex.util.CloneableObject;
import nl.ixvodex.util.Floats;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.OneArgFloatMathFunction;
import nl.ixvodex.util.TwoArgFloatMathFunction;
import nl.ixvodex.util.io.FilePointer;

/**
 * A value per cell of a geometry. The values are kept by Floats. When the geometry has a mask, the
 * given values may hold only the masked (valid) cells; they are then spread over the whole geometry
 * through the mask, so every coverage reads as geometry.size() values.
 */
public final class Coverage implements CloneableObject {
	/**
	 * Records with this tag but another version go to ObsoleteCoverageFormats, so a new version
	 * string would send existing "2.0" records that way.
	 */
	private static final String TAG = "GC";
	private static final String VERSION = "2.0";

	private final Geometry geometry;
	private final Floats values;
	/**
	 * Pair count of an obsolete longitudinal-profile record, so that the next record can reuse it;
	 * -1 for other coverages.
	 */
	private int obsoleteProfileSize = -1;

	/**
	 * All values missing (NaN) until set by one of the put methods.
	 */
	public Coverage(final Geometry geometry) {
		if (geometry == null) throw new IllegalArgumentException("geometry == null");
		this.geometry = geometry;
		this.values = new Floats(geometry.size());
		values.freezeSize();
	}

	/**
	 * @param valueResolution NaN stores plain floats, otherwise the values are stored as scaled
	 *                        integers of this resolution
	 */
	public Coverage(final Geometry geometry, final float[] values, final float valueResolution) {
		this(geometry, new Floats(values, valueResolution));
	}

	public Coverage(final Geometry geometry, final byte[] compressedValues, final float minValue, final float maxValue, final int missingsStatus,
					final NumberType numberType, final float valueResolution, final float valueOffset, final int missingValue) {
		this(geometry, new Floats(compressedValues, minValue, maxValue, missingsStatus, numberType, valueResolution, valueOffset, missingValue));
	}

	/**
	 * The compressed values stay in the resource and are only read when needed.
	 */
	public Coverage(final Geometry geometry, final ByteArrayResource resource, final int resourcePos, final int compressedLength, final float minValue, final float maxValue,
					final int missingsStatus, final NumberType numberType, final float valueResolution, final float valueOffset, final int missingValue) throws IOException {
		this(geometry, new Floats(resource, resourcePos, compressedLength, minValue, maxValue, missingsStatus, numberType, valueResolution, valueOffset, missingValue));
	}

	/**
	 * @throws GeometryMismatchException when the value count matches neither the geometry nor its
	 *                                   mask
	 */
	private Coverage(final Geometry geometry, final Floats values) {
		if (geometry == null) throw new IllegalArgumentException("geometry == null");
		final IndexMap mask = geometry.getMask();
		// A size of -1 means the resource bytes are gone, so the size is unknown.
		if (values.size() != -1 && values.size() != geometry.size()) {
			// Example: a 100 cell geometry with a mask of 60 valid cells accepts 100 or 60 values;
			// any other count throws.
			if (mask == null || values.size() != mask.size()) throw new GeometryMismatchException(geometry, values);
			values.setMask(mask);
		}
		values.freezeSize();
		this.geometry = geometry;
		this.values = values;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public float getValueResolution() {
		return values.getValueResolution();
	}

	/**
	 * Reads geometry.size() values; missing values read as NaN.
	 */
	public void read(final float[] buffer) throws IOException {
		values.read(buffer);
	}

	public int getObsoleteProfileSize() {
		return obsoleteProfileSize;
	}

	public void setObsoleteProfileSize(final int obsoleteProfileSize) {
		this.obsoleteProfileSize = obsoleteProfileSize;
	}

	/**
	 * When disabled, the values stay expanded between calculations, which makes a series of
	 * put and increment calls cheaper; enabling compresses them again.
	 */
	public void setInstantCompressionEnabled(final boolean instantCompressionEnabled) {
		values.setInstantCompressionEnabled(instantCompressionEnabled);
	}

	/**
	 * this = mathFunction(a, b), cell by cell.
	 */
	public void put(final TwoArgFloatMathFunction mathFunction, final Coverage a, final Coverage b) {
		checkGeometry(a);
		checkGeometry(b);
		values.put(mathFunction, a.values, null, b.values, null);
	}

	/**
	 * this = mathFunction(a, b) for every cell of a.
	 */
	public void put(final TwoArgFloatMathFunction mathFunction, final Coverage a, final float b) {
		checkGeometry(a);
		values.put(mathFunction, a.values, null, b);
	}

	/**
	 * this = mathFunction(a), cell by cell.
	 */
	public void put(final OneArgFloatMathFunction mathFunction, final Coverage a) {
		checkGeometry(a);
		values.put(mathFunction, a.values, null);
	}

	/**
	 * this += mathFunction(a), cell by cell.
	 */
	public void increment(final OneArgFloatMathFunction mathFunction, final Coverage a) {
		checkGeometry(a);
		values.increment(mathFunction, a.values, null);
	}

	/**
	 * this += mathFunction(a, b), cell by cell.
	 */
	public void increment(final TwoArgFloatMathFunction mathFunction, final Coverage a, final float b) {
		checkGeometry(a);
		values.increment(mathFunction, a.values, null, b);
	}

	/**
	 * Returns a new coverage on this geometry holding mathFunction(a, b); this is not changed.
	 */
	public Coverage create(final TwoArgFloatMathFunction mathFunction, final Coverage a, final float b) {
		checkGeometry(a);
		final Coverage res = new Coverage(geometry);
		res.values.put(mathFunction, a.values, null, b);
		return res;
	}

	private void checkGeometry(final Coverage coverage) {
		// Identity is checked first because equals may compare whole coordinate arrays, as
		// PointsGeometry does.
		if (coverage.geometry != geometry && !coverage.geometry.equals(geometry))
			throw new IllegalArgumentException("Coverage on another geometry " + coverage.geometry + " than " + geometry);
	}

	/**
	 * Deep copy of the values, on the same geometry.
	 */
	@Override
	public Coverage clone() {
		// The values go through the private constructor, so they are checked against the geometry
		// again; obsoleteProfileSize is copied because every constructor leaves it at -1.
		final Coverage res = new Coverage(geometry, values.clone());
		res.obsoleteProfileSize = obsoleteProfileSize;
		return res;
	}

	/**
	 * Writes the tag, the version, how the geometry is found (Floats.DEFAULT_GEOMETRY,
	 * PREVIOUS_GEOMETRY or MARSHALLED_GEOMETRY followed by the geometry type name and the
	 * geometry) and the values. The reader must get the same previous coverage, and the same
	 * default geometry when storeGeometry is false.
	 */
	public void marshall(final DataOutput out, final Coverage previous, final boolean storeGeometry) throws IOException {
		out.writeUTF(TAG);
		out.writeUTF(VERSION);
		// Only the flag is written; unmarshal then needs an equal default geometry, or it throws
		// GeometryUnavailableException.
		if (!storeGeometry) {
			out.writeByte(Floats.DEFAULT_GEOMETRY);
		} else if (previous != null && previous.geometry.equals(geometry)) {
			out.writeByte(Floats.PREVIOUS_GEOMETRY);
		} else {
			out.writeByte(Floats.MARSHALLED_GEOMETRY);
			// unmarshal looks this name up with GeometryType.get. PointsGeometry.marshal throws,
			// so a points coverage is only written without storeGeometry or after a previous
			// coverage on an equal geometry.
			out.writeUTF(geometry.getType().getName());
			geometry.marshal(out);
		}
		values.marshall(out);
	}

	/**
	 * Reads what marshall writes, and version "1.0" records through ObsoleteCoverageFormats. With a
	 * resource, the compressed values are not copied but referenced in it.
	 *
	 * @param previous        the coverage read just before, or null
	 * @param defaultGeometry geometry for records that do not hold one, may be null
	 */
	public static Coverage unmarshal(final DataInput in, final FilePointer filePointer, final ByteArrayResource resource, final Coverage previous,
									 final Geometry defaultGeometry) throws IOException {
		// The read order must mirror marshall: tag, version, geometry flag, geometry, values.
		final String tag = in.readUTF();
		final String version = in.readUTF();
		switch (tag) {
			case TAG:
				// Only the current version of this tag falls through to the reading below.
				if (!version.equals(VERSION)) return ObsoleteCoverageFormats.unmarshalGridCoverage(version, in, filePointer, resource, previous, defaultGeometry);
				break;
			case "FG":
				return ObsoleteCoverageFormats.unmarshalFloatGrid(version, in, previous, defaultGeometry);
			case "SG":
				return ObsoleteCoverageFormats.unmarshalShortGrid(version, in, previous, defaultGeometry);
			case "LP":
				return ObsoleteCoverageFormats.unmarshalLongitudinalProfile(version, in, previous, defaultGeometry);
			default:
				throw new IOException("Illegal format; unknown coverage tag " + tag);
		}

		// readByte is signed; the flag is compared as read.
		final int geometryFlag = in.readByte();
		final Geometry geometry;
		if (geometryFlag == Floats.DEFAULT_GEOMETRY) {
			if (defaultGeometry == null) throw new GeometryUnavailableException();
			geometry = defaultGeometry;
		} else if (geometryFlag == Floats.PREVIOUS_GEOMETRY) {
			if (previous == null) throw new IOException("Illegal format; previous geometry missing");
			geometry = previous.geometry;
		} else if (geometryFlag == Floats.MARSHALLED_GEOMETRY) {
			final String typeName = in.readUTF();
			final GeometryType geometryType = GeometryType.get(typeName);
			if (geometryType == null) throw new IOException("Unknown geometry type " + typeName);
			final Geometry marshalledGeometry = geometryType.getUnmarshaller().unmarshal(in);
			// an equal default is shared instead of kept twice
			geometry = marshalledGeometry.equals(defaultGeometry) ? defaultGeometry : marshalledGeometry;
		} else {
			throw new IOException("Illegal format; unknown geometry flag " + geometryFlag);
		}

		final Floats values = Floats.unmarshal(in, filePointer, resource);
		try {
			return new Coverage(geometry, values);
		} catch (GeometryMismatchException e) {
			// A mismatch with the caller's default geometry keeps its own exception type; a
			// mismatch with the geometry of the record itself means bad data and becomes an
			// IOException.
			if (geometry == defaultGeometry) throw e;
			throw new IOException("Values size not equal to embedded geometry size " + e.getMessage(), e);
		}
	}

}

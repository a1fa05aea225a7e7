/*
 * Reads an ESRI shapefile stream record by record into geo shapes. The constructor consumes the
 * fixed 100-byte header and any extra header bytes. It checks the file code, the declared length
 * and the shape type, and keeps the bounding box. After that, read, readAll and skip each start by
 * reading an 8-byte record header that sets recordIndex and recordLength, then consume exactly one
 * record body, so calls must stay in stream order. Records can also use a compressed variant,
 * flagged by shape type ids of 100 or more. Scratch buffers are grown, reused across records and
 * dropped by close.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.geodatum.CompressedGeoMultiPoint;
import nl.ixvodex.util.geodatum.EmptyGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.apache.log4j.Logger;

public class ShapeFileReader implements Closeable {
	private static final Logger log = Logger.getLogger(ShapeFileReader.class);

	/**
	 * Fixed size of the main file header read by the constructor.
	 */
	public static final int HEADER_SIZE = 100;

	/**
	 * Used only in error messages.
	 */
	private final String url;

	private final LittleEndianDataInputStream inputStream;

	private final boolean skipValidation;

	private final GeoDatum geoDatum;

	/**
	 * Shared empty shape returned for null records and for records the filter excludes.
	 */
	private final GeoMultiPoint nullShape;

	private final byte[] additionalHeaderBytes;

	/**
	 * Raw record bytes, sized to 16 bytes per point of the largest record decoded so far and
	 * reused afterwards.
	 */
	private byte[] bytesBuffer = ByteArrayUtils.EMPTY_ARRAY;

	/**
	 * Holds the compressed part-offset bytes of the current record, grown on demand like the x and
	 * y byte buffers below.
	 */
	private byte[] tempPartOffsetBytes = ByteArrayUtils.EMPTY_ARRAY;

	private byte[] tempXBytes = ByteArrayUtils.EMPTY_ARRAY;

	private byte[] tempYBytes = ByteArrayUtils.EMPTY_ARRAY;

	/**
	 * Decoded interleaved x,y values of the current record, resized together with bytesBuffer.
	 */
	private double[] xysBuffer = DoubleArrayUtils.EMPTY_ARRAY;

	private final ShapeFileType type;

	private final double minX;

	private final double minY;

	private final double maxX;

	private final double maxY;

	/**
	 * Reused header buffer: record number at offset 0, then content length in 16-bit words at
	 * offset 4.
	 */
	private final byte[] recordHeaderBytes = new byte[8];

	/**
	 * Set by readRecordHeader for the current record; -1 before the first record.
	 */
	private int recordIndex = -1;

	private int recordLength = -1;

	public ShapeFileReader(final File file, final GeoDatum geoDatum, final int bufferSize, final boolean additionalHeaderBytesAllowed)
		throws IOException {
		this(FileUtils.newBufferedInputStream(file, bufferSize), file.length(), file.getPath(), geoDatum, additionalHeaderBytesAllowed, false);
	}

	public ShapeFileReader(final File file, final GeoDatum geoDatum, final boolean additionalHeaderBytesAllowed) throws IOException {
		this(FileUtils.newBufferedInputStream(file), file.length(), file.getPath(), geoDatum, additionalHeaderBytesAllowed, false);
	}

	public ShapeFileReader(final InputStream inputStream, final long fileLength, final String url, final GeoDatum geoDatum, final boolean additionalHeaderBytesAllowed) throws IOException {
		this(inputStream, fileLength, url, geoDatum, additionalHeaderBytesAllowed, false);
	}

	public ShapeFileReader(final InputStream inputStream, final long fileLength, final String url, final GeoDatum geoDatum, final boolean additionalHeaderBytesAllowed, final boolean skipValidation) throws IOException {
		if (inputStream == null) throw new IllegalArgumentException("inputStream == null");
		// Lets the finally block close the caller's stream only when a check below throws.
		boolean successful = false;
		try {
			this.inputStream = new LittleEndianDataInputStream(inputStream);
			this.url = url;
			this.geoDatum = geoDatum;
			nullShape = EmptyGeoMultiPoint.getInstance(geoDatum);
			this.skipValidation = skipValidation;

			// Read header
			final byte[] headerBytes = IOUtils.readBytes(inputStream, HEADER_SIZE);
			final int fileCode = BinaryUtils.getInt(headerBytes, 0);
			// 9994 is the shapefile file code.
			if (fileCode != 9994)
				throw new IOException(url + " is not a esri shape file");

			// Read additional header
			final int additionalHeaderBytesLength;
			if (additionalHeaderBytesAllowed) {
				// When extra header bytes are allowed, the int at offset 20 gives their count.
				additionalHeaderBytesLength = BinaryUtils.getInt(headerBytes, 20);
				if (additionalHeaderBytesLength < 0)
					throw new IOException("negative length for additional header bytes " + additionalHeaderBytesLength + ' ' + url);
			} else additionalHeaderBytesLength = 0;

			// Check file length
			final int headerFileWordLength = BinaryUtils.getInt(headerBytes, 24);
			// The header stores the length in 16-bit words. Masking treats it as unsigned before
			// doubling, e.g. 50 words gives 100 bytes and 0xFFFFFFFF gives 8589934590 rather than
			// a negative value.
			final long headerFileLength = (headerFileWordLength & 0xFFFFFFFFL) << 1;
			// A fileLength of -1 skips this check when the real length is unknown.
			if (fileLength != -1 && headerFileLength != fileLength)
				throw new IOException("file length specified in header differs from real file length " + headerFileLength + ' ' + fileLength + ' ' + url);

			// Read shape type
			final int[] shapeTypeIntId = new int[1];
			// The shape type is read as a little-endian int32 at offset 32.
			BinaryUtils.copy(headerBytes, 32, 4, shapeTypeIntId, 0, 1, NumberType.INT32, ByteOrder.LITTLE_ENDIAN);
			type = ShapeFileType.getByIntId(shapeTypeIntId[0]);
			if (type == null)
				throw new IOException("File is corrupted, unknown shape type " + shapeTypeIntId[0] + " in file header " + url);

			// Read bounding box
			final double[] boundingBox = new double[8];
			// The 64 bytes from offset 36 hold eight little-endian doubles. Only the first four,
			// the x and y ranges, are kept.
			BinaryUtils.copy(headerBytes, 36, 64, boundingBox, 0, 8, ByteOrder.LITTLE_ENDIAN);
			minX = boundingBox[0];
			minY = boundingBox[1];
			maxX = boundingBox[2];
			maxY = boundingBox[3];

			// Read additional header bytes
			if (additionalHeaderBytesLength == 0) {
				additionalHeaderBytes = ByteArrayUtils.EMPTY_ARRAY;
			} else {
				additionalHeaderBytes = IOUtils.readBytes(inputStream, additionalHeaderBytesLength);
				// An odd count is followed by one padding byte so the first record starts on a
				// word boundary, e.g. 7 extra bytes consume 8.
				if (additionalHeaderBytes.length % 2 != 0) // Word alignment
					IOUtils.skipFully(inputStream, 1);
			}

			// Set successful = true only when no IOException are thrown in above code.
			successful = true;
		} finally {
			// On failure no reader exists to close the caller's stream, so it is closed here.
			if (!successful) inputStream.close();
		}
	}

	public byte[] getAdditionalHeaderBytes() {
		return additionalHeaderBytes;
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
		// The scratch buffers are reset to empty arrays, which read would grow again if needed.
		bytesBuffer = ByteArrayUtils.EMPTY_ARRAY;
		tempPartOffsetBytes = ByteArrayUtils.EMPTY_ARRAY;
		tempXBytes = ByteArrayUtils.EMPTY_ARRAY;
		tempYBytes = ByteArrayUtils.EMPTY_ARRAY;
		xysBuffer = DoubleArrayUtils.EMPTY_ARRAY;
	}

	public ShapeFileType getType() {
		return type;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public GeoMultiPoints readAll() throws IOException {
		final List<GeoMultiPoint> list = new ArrayList<GeoMultiPoint>();
		// Loops until read returns null at end of stream. Null records appear in the list as the
		// shared empty shape.
		for (GeoMultiPoint geoMultiPoint; (geoMultiPoint = read()) != null; )
			list.add(geoMultiPoint);
		final GeoMultiPoint[] array = list.toArray(new GeoMultiPoint[list.size()]);
		return new GeoMultiPoints(geoDatum, array);
	}

	public GeoMultiPoint read() throws IOException {
		// Infinite bounds make the filter accept every extent.
		return read(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	public GeoMultiPoint read(final double filterMinX, final double filterMaxX, final double filterMinY, final double filterMaxY) throws IOException {
		if (!readRecordHeader()) return null; // Return null when end of file is reached

		// Read shape type
		int shapeTypeIntId = inputStream.readInt();
		// Ids of 100 or more mark the compressed variant of a base type, e.g. 105 is the
		// compressed form of type 5.
		boolean compressed = shapeTypeIntId >= 100;
		if (compressed) shapeTypeIntId -= 100;
		final ShapeFileType shapeType = ShapeFileType.getByIntId(shapeTypeIntId);
		if (shapeType == null) throw new IOException("File is corrupted, unknown shape type " + shapeTypeIntId + " in record " + recordIndex + ' ' + url);

		// Handle null shape
		if (shapeType == ShapeFileType.NULL_SHAPE) return nullShape;

		// Read minx, miny, maxx, maxy
		double minX, minY, maxX, maxY;
		// Only multi-point types carry a record extent; the other types get NaN extents.
		if (shapeType.isContainingMultiplePoints()) {
			minX = inputStream.readDouble();
			minY = inputStream.readDouble();
			maxX = inputStream.readDouble();
			maxY = inputStream.readDouble();

			// Shift WGS 1984 extents that wrap around the 180 meridian
			final double delta = maxX - minX;
			// For WGS 1984, a width from 180 to 358 degrees that ends before 180 is treated as
			// crossing the antimeridian, so the extent is flipped to run east from maxX, e.g. minX
			// -170 and maxX 170 become 170..190.
			if (geoDatum == GeoDatum.WGS_1984 && (180 <= delta && delta <= 358) && maxX < 180) {
				final double newMinX = maxX;
				final double newMaxX = minX + 360;
				minX = newMinX;
				maxX = newMaxX;
			}

			// Skip to next record when shape is not in filter extent
			if (!GeoPointUtils.intersects(filterMinX, filterMaxX, filterMinY, filterMaxY, minX, maxX, minY, maxY, geoDatum == GeoDatum.WGS_1984)) {
				final int shapeTypeSize = 4;
				final int extentSize = 32;
				// Skips the rest of the body after the 4-byte type and the 32-byte extent already
				// read, so the stream lands on the next record header.
				IOUtils.skipFully(inputStream, recordLength - shapeTypeSize - extentSize);
				return nullShape;
			}
		} else {
			minX = Double.NaN;
			minY = Double.NaN;
			maxX = Double.NaN;
			maxY = Double.NaN;
		}

		// Read numParts and numPoints
		int numParts = shapeType.isContainingMultipleParts() ? inputStream.readInt() : 1;
		int numPoints = shapeType.isContainingMultiplePoints() ? inputStream.readInt() : 1;
		// The upper bounds keep numParts * 4 and numPoints * 16 from overflowing int in the buffer
		// sizes below.
		if (numParts < 0 || numParts > Integer.MAX_VALUE / 4)
			throw new IOException("invalid numParts " + numParts + " in record " + recordIndex + ' ' + url);
		if (numPoints < 0 || numPoints > Integer.MAX_VALUE / 16)
			throw new IOException("invalid numPoints " + numPoints + " in record " + recordIndex + ' ' + url);
		if (numPoints != 0 && numParts > numPoints)
			throw new IOException("numParts > numPoints in record " + recordIndex + ' ' + url);

		// Update buffers to correct size
		if (bytesBuffer.length < 2 * numPoints * 8) {
			bytesBuffer = new byte[2 * numPoints * 8];
			xysBuffer = new double[2 * numPoints];
		}

		// Read compressed record
		if (compressed) {
			if (!shapeType.isContainingMultiplePoints())
				throw new IOException("compression not allowed for " + shapeType + ' ' + url);
			// A byte count and compressed offsets are stored only when there is more than one
			// part.
			int partOffsetByteCount = numParts > 1 ? inputStream.readInt() : 0;
			if (partOffsetByteCount < 0) throw new IOException("correctPartOffsetByteCount < 0");
			if (tempPartOffsetBytes.length < partOffsetByteCount) tempPartOffsetBytes = new byte[partOffsetByteCount];
			if (partOffsetByteCount > 0) {
				inputStream.readFully(tempPartOffsetBytes, 0, partOffsetByteCount);
				try {
					CompressUtils.validateInts(tempPartOffsetBytes, 0, partOffsetByteCount);
				} catch (final DataFormatException e) {
					throw new IOException(e.getMessage(), e);
				}
			}

			// Take record alignment into account
			int partOffsetsByteCount = numParts > 1 ? 4 : 0;
			partOffsetsByteCount += partOffsetByteCount;
			if (partOffsetsByteCount % 2 != 0) { // word alignment
				partOffsetsByteCount++;
				IOUtils.skipFully(inputStream, 1);
			}

			// Read x and y values
			final int xsBytesCount = inputStream.readInt();
			final int ysBytesCount = inputStream.readInt();
			if (xsBytesCount < 0) throw new IOException("xsBytesCount < 0");
			if (ysBytesCount < 0) throw new IOException("ysBytesCount < 0");
			if (tempXBytes.length < xsBytesCount) tempXBytes = new byte[xsBytesCount];
			inputStream.readFully(tempXBytes, 0, xsBytesCount);
			if (tempYBytes.length < ysBytesCount) tempYBytes = new byte[ysBytesCount];
			inputStream.readFully(tempYBytes, 0, ysBytesCount);

			// Take record alignment into account
			int xyBytesCount = 8 + xsBytesCount + ysBytesCount;
			if (xyBytesCount % 2 != 0) { // word alignment
				xyBytesCount++;
				IOUtils.skipFully(inputStream, 1);
			}

			// Check record length
			final int correctRecordSize = shapeType.getRecordSize(numPoints, numParts, false, partOffsetsByteCount, xyBytesCount);
			assert correctRecordSize % 2 == 0;
			// Compressed records must match the computed length exactly, unlike plain records,
			// which only log a mismatch.
			if (recordLength != correctRecordSize)
				throw new IOException("incorrect record length " + recordLength + ' ' + correctRecordSize);

			// Return empty or trivial polygon
			if (numPoints <= 5 && numParts <= 1) try {
				final double[] xs = new double[numPoints];
				final double[] ys = new double[numPoints];
				CompressUtils.expand(tempXBytes, 0, xsBytesCount, xs, 0, numPoints, bytesBuffer);
				CompressUtils.expand(tempYBytes, 0, ysBytesCount, ys, 0, numPoints, bytesBuffer);
				return GeoPointUtils.createGeoMultiPoint(geoDatum, xs, ys);
			} catch (final DataFormatException e) {
				throw new IOException(e.getMessage(), e);
			}

			// Check real data format
			if (!skipValidation) try {
				CompressUtils.validateReals(tempXBytes, 0, xsBytesCount);
				CompressUtils.validateReals(tempYBytes, 0, ysBytesCount);
			} catch (final DataFormatException e) {
				throw new IOException(e.getMessage(), e);
			}

			// Return compressed polygon
			if (numPoints == 0) numParts = 0; // An empty shape has no parts
			return new CompressedGeoMultiPoint(  //
				geoDatum,                                             //
				numPoints, minX, minY, maxX, maxY,                    //
				tempXBytes, 0, xsBytesCount,                   //
				tempYBytes, 0, ysBytesCount,                   //
				numParts,                                             //
				tempPartOffsetBytes, 0, partOffsetByteCount);  //
		}

		// Read partOffsets
		final int[] partOffsets;
		if (shapeType.isContainingMultipleParts()) {
			final int partOffsetsByteCount = numParts * 4;
			// Part offsets are read into the front of bytesBuffer and decoded before the same
			// buffer is filled with points.
			inputStream.readFully(bytesBuffer, 0, partOffsetsByteCount);
			partOffsets = new int[numParts];
			BinaryUtils.copy(bytesBuffer, 0, partOffsetsByteCount, partOffsets, 0, numParts, NumberType.INT32, ByteOrder.LITTLE_ENDIAN);
		} else {
			// Single-part types use one part that starts at point 0.
			partOffsets = new int[]{0};
		}

		// Read points
		final int xysByteCount = numPoints * 2 * 8;
		inputStream.readFully(bytesBuffer, 0, xysByteCount);
		BinaryUtils.copy(bytesBuffer, 0, xysByteCount, xysBuffer, 0, numPoints * 2, ByteOrder.LITTLE_ENDIAN);

		// Validate correct record length
		final int minRecordSize = shapeType.getRecordSize(numPoints, numParts, false);
		// For M types the optional M block makes two lengths valid; the larger one means M values
		// follow.
		final int maxRecordSize = shapeType.isContainingM() ? shapeType.getRecordSize(numPoints, numParts, true) : minRecordSize;
		assert minRecordSize % 2 == 0;
		assert maxRecordSize % 2 == 0;
		if (recordLength != minRecordSize && recordLength != maxRecordSize && log.isDebugEnabled())
			// Wrong record lengths are tolerated and only logged
			log.debug("incorrect record length " + recordLength + ' ' + minRecordSize);

		// Skip z's
		if (shapeType.isContainingZ()) {
			// Z block: a 16-byte range for multi-point types, then 8 bytes per point.
			if (shapeType.isContainingMultiplePoints()) IOUtils.skipFully(inputStream, 8 + 8); // Z range
			IOUtils.skipFully(inputStream, numPoints * 8); // Z values
		}

		// Skip m's
		if (shapeType.isContainingM() && recordLength == maxRecordSize) {
			if (shapeType.isContainingMultiplePoints()) IOUtils.skipFully(inputStream, 8 + 8);
			IOUtils.skipFully(inputStream, numPoints * 8);
		}

		// Verify one point
		if (numPoints == 1 && !GeoPointUtils.intersects(filterMinX, filterMaxX, filterMinY, filterMaxY, xysBuffer[0], xysBuffer[0], xysBuffer[1], xysBuffer[1], geoDatum == GeoDatum.WGS_1984))
			return nullShape;

		// Return polygon
		return GeoPointUtils.createGeoMultiPoint(geoDatum, numPoints, xysBuffer, 0, numPoints * 2, partOffsets);
	}

	/**
	 * Advances past one record without decoding it, returning false at end of stream.
	 */
	public boolean skip() throws IOException {
		if (!readRecordHeader()) return false;
		// recordLength counts the body after the 8-byte header, so skipping it leaves the stream
		// at the next header.
		IOUtils.skipFully(inputStream, recordLength);
		return true;
	}

	/**
	 * Reads the full 8-byte header, looping over short reads. End of stream before any byte is a
	 * normal end, while end of stream partway through throws EOFException.
	 */
	private boolean readRecordHeader() throws IOException {
		int n = inputStream.read(recordHeaderBytes);
		if (n == -1) return false; // EOF reached right at record header, so done...
		while (n < recordHeaderBytes.length) {
			int count = inputStream.read(recordHeaderBytes, n, recordHeaderBytes.length - n);
			if (count < 0) throw new EOFException();
			n += count;
		}
		recordIndex = BinaryUtils.getInt(recordHeaderBytes, 0);
		if (recordIndex < 0) throw new IOException("Negative record index " + recordIndex + " found " + url);
		// Converts words to bytes, e.g. 28 words gives 56 bytes. A word count of 2^30 or more
		// overflows to a negative value and is rejected below.
		recordLength = BinaryUtils.getInt(recordHeaderBytes, 4) * 2;
		if (recordLength < 0) throw new IOException("Negative record length " + recordLength + " found " + url);
		return true;
	}
}

/*
 * Writes a shape file's main (.shp) or index (.shx) stream from a GeoMultiPoints collection,
 * optionally with compressed coordinate and part-offset payloads and an extra header block. The
 * header carries the total length and bounding box, so write first sizes the shared scratch
 * buffers and precomputes the byte length and extents, then emits the header and each record. The
 * packing methods leave each record's payload in partOffsetBytes and xyBytes, and the record
 * writer copies it out from there. The static write helpers produce the .shp and .shx pair, and
 * optionally a .sll file, for the same shapes.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.geodatum.CompressedGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

/**
 * Creates shape files (ESRI) of different types that represent points, lines or polygons.
 */
public final class ShapeFileWriter implements Closeable
{
	/**
	 * The big-endian and little-endian wrappers and the raw payload writes all target this one
	 * stream, so bytes appear in the order the calls are made.
	 */
	private final OutputStream outputStream;
	private final boolean compressed;
	private final DataOutputStream beOutput;
	private final LittleEndianDataOutputStream leOutput;
	private final String url;
	private final ShapeFileType type;
	/**
	 * Written right after the 100-byte standard header and padded with one zero byte when its
	 * length is odd, so the first record starts on a 16-bit word boundary.
	 */
	private final byte[] extendedHeaderBytes;

	/**
	 * Scratch buffers sized by allocateBuffers for the largest shape and reused for every record;
	 * packPartOffsetsBytes and packXYBytes leave each record's payload in partOffsetBytes and
	 * xyBytes.
	 */
	private byte[] byteBuffer = null;
	private byte[] partOffsetBytes = null;
	private byte[] xyBytes = null;
	private double[] xsBuffer = null;
	private double[] ysBuffer = null;
	private double[] xysBuffer = null;
	/**
	 * One-based record number written in each .shp record header.
	 */
	private int recordIndex = 1;

	/**
	 * Overall bounding box for the file header; if every shape is empty these stay at positive and
	 * negative infinity and are written that way.
	 */
	private double minX = Double.POSITIVE_INFINITY;
	private double minY = Double.POSITIVE_INFINITY;
	private double maxX = Double.NEGATIVE_INFINITY;
	private double maxY = Double.NEGATIVE_INFINITY;

	/**
	 * Total stream length in bytes, computed before the header because the header stores it in
	 * 16-bit words; -1 until write runs.
	 */
	private int fileLength = -1;
	private final boolean shxFile;
	/**
	 * Byte offset where the next record starts, advanced by 8 plus the record length; in .shx mode
	 * it is the value each index entry points to, and for .shp output close asserts that it ends
	 * equal to fileLength.
	 */
	private int offSet = -1;
	private File file = null;

	/**
	 * Keeps the file so that close can assert its length matches the precomputed fileLength.
	 */
	public ShapeFileWriter(File file, ShapeFileType type, final boolean shxFile, final boolean compressed, byte[] extendedHeaderBytes) throws IOException
	{
		this(FileUtils.newBufferedOutputStream(file), file.getPath(), type, shxFile, compressed, extendedHeaderBytes);
		this.file = file;
	}

	public ShapeFileWriter(OutputStream outputStream, String url, ShapeFileType type, final boolean shxFile, final boolean compressed, final byte[] extendedHeaderBytes) throws IOException
	{
		// Checked outside the try because the cleanup below closes this stream.
		if (outputStream == null)
			throw new IllegalArgumentException("outputStream == null");

		// If any argument check fails, the given stream is closed before the exception propagates,
		// so the caller does not have to close it.
		boolean successful = false;
		try
		{
			if (url == null)
				throw new IllegalArgumentException("url == null");
			if (type == null)
				throw new IllegalArgumentException("type == null");
			if (extendedHeaderBytes == null)
				throw new IllegalArgumentException("secondHeaderBytes == null");

			this.outputStream = outputStream;
			this.url = url;
			// A compressed writer records the 2D base type, e.g. POLYLINE_Z becomes POLYLINE.
			this.type = compressed ? getCompressedType(type) : type;
			this.shxFile = shxFile;
			this.compressed = compressed;
			beOutput = new DataOutputStream(outputStream);
			leOutput = new LittleEndianDataOutputStream(outputStream);
			this.extendedHeaderBytes = extendedHeaderBytes;

			successful = true;
		}
		finally
		{
			if (!successful)
				outputStream.close();
		}
	}

	/**
	 * Maps measured and 3D variants to their 2D base type; MULTIPATCH and NULL_SHAPE are rejected,
	 * and any other constant yields null.
	 */
	private static ShapeFileType getCompressedType(final ShapeFileType type)
	{
		switch (type)
		{
			case MULTIPATCH: throw new IllegalArgumentException("MULTIPATCH");
			case MULTIPOINT: return ShapeFileType.MULTIPOINT;
			case MULTIPOINT_M: return ShapeFileType.MULTIPOINT;
			case MULTIPOINT_Z: return ShapeFileType.MULTIPOINT;
			case NULL_SHAPE: throw new IllegalArgumentException("NULL_SHAPE");
			case POINT: return ShapeFileType.POINT;
			case POINT_M: return ShapeFileType.POINT;
			case POINT_Z: return ShapeFileType.POINT;
			case POLYGON: return ShapeFileType.POLYGON;
			case POLYGON_M: return ShapeFileType.POLYGON;
			case POLYGON_Z: return ShapeFileType.POLYGON;
			case POLYLINE: return ShapeFileType.POLYLINE;
			case POLYLINE_M: return ShapeFileType.POLYLINE;
			case POLYLINE_Z: return ShapeFileType.POLYLINE;
			default: return null;
		}
	}

	/**
	 * For .shp output, the asserts check that the bytes written agree with the length stored in
	 * the header.
	 */
	public void close() throws IOException
	{
		outputStream.close();
		partOffsetBytes = ByteArrayUtils.EMPTY_ARRAY;
		xyBytes = ByteArrayUtils.EMPTY_ARRAY;
		assert shxFile || fileLength == offSet || offSet == -1;
		assert shxFile || file==null || file.length() == fileLength || file.length() == 0;
	}

	/**
	 * The order matters: buffers must exist before updateFileLength packs compressed payloads to
	 * measure them, and the length and extents must be known before writeHeader emits them.
	 */
	public void write(GeoMultiPoints geoMultiPoints) throws IOException
	{
		allocateBuffers(geoMultiPoints);
		updateFileLength(geoMultiPoints);
		updateMinMax(geoMultiPoints);
		writeHeader();
		// Header size in bytes, e.g. 3 extra header bytes give 100 + 3 + 1 = 104, so the first
		// record starts at word 52.
		offSet = 100 + extendedHeaderBytes.length;
		if (extendedHeaderBytes.length % 2 != 0) offSet++;

		for (int i = 0, n = geoMultiPoints.size(); i < n; i++)
			write(geoMultiPoints.get(i));
	}

	/**
	 * Emits the 100-byte standard header (seven big-endian ints, two little-endian ints and eight
	 * little-endian doubles), then the padded extra block; the sixth int carries the extra block's
	 * length, and the version is 2000 for compressed output and 1000 otherwise.
	 */
	private void writeHeader() throws IOException
	{
		beOutput.writeInt(9994);
		beOutput.writeInt(0);
		beOutput.writeInt(0);
		beOutput.writeInt(0);
		beOutput.writeInt(0);
		beOutput.writeInt(extendedHeaderBytes.length);
		beOutput.writeInt(fileLength / 2); // in WORDS

		leOutput.writeInt(compressed ? 2000 : 1000);
		leOutput.writeInt(type.getIntId());
		leOutput.writeDouble(minX);
		leOutput.writeDouble(minY);
		leOutput.writeDouble(maxX);
		leOutput.writeDouble(maxY);
		// The Z and M ranges are written as zero.
		leOutput.writeDouble(0);
		leOutput.writeDouble(0);
		leOutput.writeDouble(0);
		leOutput.writeDouble(0);

		if (extendedHeaderBytes.length > 0) leOutput.write(extendedHeaderBytes);
		if (extendedHeaderBytes.length % 2 != 0) leOutput.writeByte(0);
	}

	private void updateMinMax(final GeoMultiPoints geoMultiPoints)
	{
		for (int i = 0, n = geoMultiPoints.size(); i < n; i++)
		{
			final GeoMultiPoint multiPoint = geoMultiPoints.get(i);
			// Empty shapes have NaN extents and are written as null shapes.
			if (multiPoint.isEmpty()) continue;
			minX = Math.min(minX, multiPoint.getMinX());
			minY = Math.min(minY, multiPoint.getMinY());
			maxX = Math.max(maxX, multiPoint.getMaxX());
			maxY = Math.max(maxY, multiPoint.getMaxY());
		}
	}

	/**
	 * For .shx output each shape adds one 8-byte entry, e.g. 10 shapes after a 100-byte header
	 * give 180 bytes, written as 90 words; for .shp output each shape adds an 8-byte record header
	 * plus its body size.
	 */
	private void updateFileLength(final GeoMultiPoints geoMultiPoints)
	{
		fileLength = 100 + extendedHeaderBytes.length;
		if (extendedHeaderBytes.length % 2 != 0) fileLength++;

		if (shxFile)
		{
			fileLength += geoMultiPoints.size() * 4 * 2; // in BYTES
			return;
		}

		for (int i = 0, n = geoMultiPoints.size(); i < n; i++)
		{
			final GeoMultiPoint geoMultiPoint = geoMultiPoints.get(i);
			fileLength += 2 * 4; // in BYTES

			int length;
			final ShapeFileType shapeType = geoMultiPoint.isEmpty() ? ShapeFileType.NULL_SHAPE : type;
			// Compressed sizes are known only after packing, so each shape is packed here and
			// packed again when its record is written.
			if (compressed)
			{
				final int partOffSetByteSize = packPartOffsetsBytes(geoMultiPoint);
				final int xyByteSize = packXYBytes(geoMultiPoint);
				length = shapeType.getRecordSize(geoMultiPoint.size(), geoMultiPoint.getPartCount(), false, partOffSetByteSize, xyByteSize);
			}
			else
				length = shapeType.getRecordSize(geoMultiPoint.size(), geoMultiPoint.getPartCount(), false);

			assert length % 2 == 0;
			fileLength += length;
		}
	}

	/**
	 * Packs the shape's payload, then writes either an .shx entry (offset and length in words) or
	 * a full .shp record: big-endian number and length, then the little-endian type, box, part and
	 * point counts, part offsets and coordinates, each only when the type carries it.
	 */
	private void write(final GeoMultiPoint geoMultiPoint) throws IOException
	{
		final int partOffsetsByteSize = packPartOffsetsBytes(geoMultiPoint);
		final int xyByteSize = packXYBytes(geoMultiPoint);

		final ShapeFileType shapeType = geoMultiPoint.isEmpty() ? ShapeFileType.NULL_SHAPE : type;
		final int recordLength = shapeType.getRecordSize(geoMultiPoint.size(), geoMultiPoint.getPartCount(), false, partOffsetsByteSize, xyByteSize);
		assert recordLength % 2 == 0;
		if (shxFile)
		{
			beOutput.writeInt(offSet / 2); // in WORDS
			beOutput.writeInt(recordLength / 2); // in WORDS

			offSet += 8 + recordLength;
			return;
		}

		beOutput.writeInt(recordIndex++);
		beOutput.writeInt(recordLength / 2); // in WORDS

		offSet += 8 + recordLength;

		// The type id is raised by 100 only for shapes that carry compressed data in a compressed
		// writer; other shapes keep the plain id.
		int intTypeOffset = compressed && geoMultiPoint instanceof CompressedGeoMultiPoint ? 100 : 0;
		leOutput.writeInt(shapeType.getIntId() + intTypeOffset);
		if (shapeType.isContainingMultiplePoints())
		{
			leOutput.writeDouble(geoMultiPoint.getMinX());
			leOutput.writeDouble(geoMultiPoint.getMinY());
			leOutput.writeDouble(geoMultiPoint.getMaxX());
			leOutput.writeDouble(geoMultiPoint.getMaxY());
		}

		if (shapeType.isContainingMultipleParts()) leOutput.writeInt(geoMultiPoint.getPartCount());
		if (shapeType.isContainingMultiplePoints()) leOutput.writeInt(geoMultiPoint.size());
		if (shapeType.isContainingMultipleParts()) outputStream.write(partOffsetBytes, 0, partOffsetsByteSize);
		if (shapeType.isContainingPoint()) outputStream.write(xyBytes, 0, xyByteSize);
	}

	/**
	 * The extra 4 and 8 bytes hold the length prefixes that compressed packing writes ahead of its
	 * data; uncompressed output needs 4 bytes per part and 16 per point, e.g. 5 points need 80
	 * bytes.
	 */
	private void allocateBuffers(final GeoMultiPoints geoMultiPoints)
	{
		int maxSize = 0;
		int maxPartCount = 0;
		int maxByteBufferSize = 0;
		int maxCompressedXYBytesSize = 0;
		int maxCompressedPartOffSetBytesSize = 0;

		for (int i = 0, n = geoMultiPoints.size(); i < n; i++)
		{
			final GeoMultiPoint geoMultiPoint = geoMultiPoints.get(i);
			maxSize = Math.max(maxSize, geoMultiPoint.size());
			maxPartCount = Math.max(maxPartCount, geoMultiPoint.getPartCount());
			maxByteBufferSize = Math.max(maxByteBufferSize, geoMultiPoint.getMinByteBufferSize());

			if (geoMultiPoint instanceof CompressedGeoMultiPoint)
			{
				final CompressedGeoMultiPoint compressedGeoMultiPoint = (CompressedGeoMultiPoint) geoMultiPoint;
				maxCompressedPartOffSetBytesSize = Math.max(maxCompressedPartOffSetBytesSize, compressedGeoMultiPoint.getMaxCompressedPartOffSetSize());
				maxCompressedXYBytesSize = Math.max(maxCompressedXYBytesSize, compressedGeoMultiPoint.getMaxCompressedXSize() + compressedGeoMultiPoint.getMaxCompressedYSize());
			}
		}

		// Rounded up to even because the packing pads an odd payload by one byte.
		if (maxCompressedPartOffSetBytesSize % 2 != 0) maxCompressedPartOffSetBytesSize++;
		if (maxCompressedXYBytesSize % 2 != 0) maxCompressedXYBytesSize++;

		byteBuffer = new byte[maxByteBufferSize];
		xsBuffer = new double[maxSize];
		ysBuffer = new double[maxSize];
		xysBuffer = new double[2 * maxSize];
		partOffsetBytes = new byte[Math.max(maxCompressedPartOffSetBytesSize + 4, 4 * maxPartCount)];
		xyBytes = new byte[Math.max(maxCompressedXYBytesSize + 8, 8 * maxSize * 2)];
	}

	/**
	 * Returns the bytes placed in partOffsetBytes, or 0 for empty shapes and types without parts.
	 * Compressed output is a 4-byte little-endian length followed by the data, padded to even,
	 * e.g. 7 bytes give 4 + 7 + 1 = 12, and shapes with at most one part write nothing.
	 * Uncompressed output is 4 bytes per part, e.g. 3 parts give 12.
	 */
	private int packPartOffsetsBytes(final GeoMultiPoint geoMultiPoint)
	{
		ShapeFileType shapeType = geoMultiPoint.isEmpty() ? ShapeFileType.NULL_SHAPE : type;
		if (!shapeType.isContainingMultipleParts())
			return 0;

		if (compressed && geoMultiPoint instanceof CompressedGeoMultiPoint)
		{
			if (geoMultiPoint.getPartCount() <= 1)
				return 0;

			int res = 4;

			final CompressedGeoMultiPoint compressedGeoMultiPoint = (CompressedGeoMultiPoint) geoMultiPoint;
			final int size = compressedGeoMultiPoint.readCompressedPartOffSets(partOffsetBytes, res, compressedGeoMultiPoint.getMaxCompressedPartOffSetSize());
			res += size;

			// The prefix is filled in after the data because its size is known only once the data
			// has been read.
			BinaryUtils.copy(new int[]{size}, 0, 1, partOffsetBytes, 0, 4, ByteOrder.LITTLE_ENDIAN);
			if (res % 2 != 0) res++;

			return res;
		}

		int res = geoMultiPoint.getPartCount() * 4;
		final int[] partOffsets = new int[geoMultiPoint.getPartCount()];
		geoMultiPoint.readPartOffSets(partOffsets, byteBuffer);
		BinaryUtils.copy(partOffsets, 0, geoMultiPoint.getPartCount(), partOffsetBytes, 0, res, ByteOrder.LITTLE_ENDIAN);

		return res;
	}

	/**
	 * Returns the bytes placed in xyBytes. Compressed output is an 8-byte header with the x and y
	 * section sizes, then both sections, each checked by CompressUtils.validateReals and rethrown
	 * unchecked on failure. Uncompressed output interleaves the coordinates as x0, y0, x1, y1 in
	 * little-endian doubles, e.g. 4 points give 64 bytes.
	 */
	private int packXYBytes(final GeoMultiPoint geoMultiPoint)
	{
		if (geoMultiPoint.isEmpty())
			return 0;

		if (compressed && geoMultiPoint instanceof CompressedGeoMultiPoint)
		{
			int res = 8;

			final CompressedGeoMultiPoint compressedGeoMultiPoint = (CompressedGeoMultiPoint) geoMultiPoint;
			final int xsSize = compressedGeoMultiPoint.readCompressedXs(xyBytes, res, compressedGeoMultiPoint.getMaxCompressedXSize());
			try
			{
				CompressUtils.validateReals(xyBytes, res, xsSize);
			}
			catch (DataFormatException e)
			{
				throw new RuntimeException(e);
			}
			res += xsSize;

			final int ysSize = compressedGeoMultiPoint.readCompressedYs(xyBytes, res, compressedGeoMultiPoint.getMaxCompressedYSize());
			try
			{
				CompressUtils.validateReals(xyBytes, res, ysSize);
			}
			catch (DataFormatException e)
			{
				throw new RuntimeException(e);
			}
			res += ysSize;

			int[] sizes = {xsSize, ysSize};
			BinaryUtils.copy(sizes, 0, 2, xyBytes, 0, 8, ByteOrder.LITTLE_ENDIAN);
			// An odd total is padded so the record length stays a whole number of words.
			if (res % 2 != 0) res++;

			return res;
		}

		int res = geoMultiPoint.size() * 2 * 8;
		geoMultiPoint.readXYs(xsBuffer, ysBuffer, byteBuffer);

		int j = 0;
		for (int i = 0, n = geoMultiPoint.size(); i < n; i++)
		{
			xysBuffer[j++] = xsBuffer[i];
			xysBuffer[j++] = ysBuffer[i];
		}

		BinaryUtils.copy(xysBuffer, 0, geoMultiPoint.size() * 2, xyBytes, 0, res, ByteOrder.LITTLE_ENDIAN);

		return res;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * Uses the current time as the timestamp and creates no .sll file.
	 */
	public static void write(File file, ShapeFileType shapeType, GeoMultiPoints shapes) throws IOException
	{
		write(file, shapeType, shapes, System.currentTimeMillis(), false);
	}

	/**
	 *  Write shape file containing given shapes with given creation timestamp.
	 */
	public static void write(File file, ShapeFileType shapeType, GeoMultiPoints shapes, long timeStamp, boolean createSllFile) throws IOException
	{
		// Create shp file to which shapes will be written
		File shpFile = FileUtils.getFileWithOtherExtension(file, "shp");
		// Each writer is closed before its timestamp is set, so no later write to the file can
		// replace that timestamp.
		try (ShapeFileWriter shpWriter = new ShapeFileWriter(shpFile, shapeType, false, false, ByteArrayUtils.EMPTY_ARRAY))
		{
			shpWriter.write(shapes);
		}
		// The result is checked only when assertions are enabled.
		boolean successful = shpFile.setLastModified(timeStamp);
		assert successful;

		// Create shx file to which shapes index will be written
		File shxFile = FileUtils.getFileWithOtherExtension(file, "shx");
		// The .shx pass reads the same shapes and writes one entry per shape, in the same order as
		// the .shp records.
		try (ShapeFileWriter shxWriter = new ShapeFileWriter(shxFile, shapeType, true, false, ByteArrayUtils.EMPTY_ARRAY))
		{
			shxWriter.write(shapes);
		}
		successful = shxFile.setLastModified(timeStamp);
		assert successful;

		if (!createSllFile) return;

		// Create sll file
		File sllFile = FileUtils.getFileWithOtherExtension(file, "sll");
		// Takes the finished .shp file as input.
		ShapeFileUtils.createLatLongFile(sllFile, shapes, shapeType, shpFile);
	}
}

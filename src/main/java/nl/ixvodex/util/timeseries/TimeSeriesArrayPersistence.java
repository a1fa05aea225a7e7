/*
 * Reads and writes the sections of a time series binary format: a tag and version string, the time
 * step, per-value flag and source columns, string and property tables, the time axis, and
 * scalar-map, coverage, rating-curve and float values. Every reader takes either a plain
 * DataInput, or a ByteArrayResource with a FilePointer. With a resource, fixed-size values and
 * payloads are taken straight from the resource's backing array at the pointer position, and the
 * pointer is advanced with move. Each marshall method has a reader that expects the same byte
 * layout, so callers must read the sections in the order they wrote them. Two per-thread scratch
 * buffers back the compression and expansion steps.
 */
package nl.ixvodex.util.timeseries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayResource;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertyType;
import nl.ixvodex.util.PropertyUtils;
import nl.ixvodex.util.ThreadLocalCache;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FilePointer;
import nl.ixvodex.util.ratingcurve.RatingCurve;
import nl.ixvodex.util.ratingcurve.RatingCurveType;
import nl.ixvodex.util.scalars.ScalarMap;

/**
 * Basic marshalling/unmarshalling utilities for TimeSeriesArray
 */
final class TimeSeriesArrayPersistence {
    /**
     * Both tags are accepted on read. Each is matched against a length-prefixed string in the form
     * DataOutput.writeUTF produces: two big-endian length bytes followed by the characters, for
     * example 0x00 0x03 and then the three letters of SMALL_TAG.
     */
    private static final byte[] TAG = "TimeSeriesArray".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] SMALL_TAG = "TSA".getBytes(IOUtils.UTF8_CHARSET);
    /**
     * Version strings are compared as bytes; for these ASCII texts the UTF-8 bytes equal what
     * writeUTF writes, so a stored "9.0" matches VERSION_9 byte for byte.
     */
    private static final byte[] VERSION_9 = "9.0".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] VERSION_8 = "8.0".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] VERSION_7 = "7.0".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] VERSION_6 = "6.0".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] VERSION_5 = "5.0".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] VERSION_4 = "4.0".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] VERSION_3 = "3.0".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] VERSION_2 = "2.0".getBytes(IOUtils.UTF8_CHARSET);
    private static final byte[] VERSION_1 = "1.0".getBytes(IOUtils.UTF8_CHARSET);

    /**
     * Per-thread scratch arrays that only grow. The compress buffer holds compressed output before
     * it is written, and the int buffer holds expanded or intermediate numbers. They are kept
     * apart because marshallFloats uses both at once.
     */
    private static final ThreadLocalCache<byte[]> BYTE_COMPRESS_BUFFER_CACHE =
            new ThreadLocalCache<byte[]>();
    private static final ThreadLocalCache<byte[]> BYTE_INT_BUFFER_CACHE =
            new ThreadLocalCache<byte[]>();

    private TimeSeriesArrayPersistence() {
    }

    /**
     * Tests a raw byte array for either tag. The first two bytes are read as the unsigned length
     * of the tag text, and a length larger than the array rejects it. Otherwise the text from
     * offset 2 is compared with SMALL_TAG first and then TAG. Arrays shorter than 2 bytes return
     * false.
     */
    static boolean isTimeSeriesArrayStream(byte[] bytes) {
        if (bytes.length < 2) return false;
        int length = BinaryUtils.getUnsignedShort(bytes, 0);
        if (length > bytes.length) return false;
        if (ByteArrayUtils.equals(bytes, 2, length, SMALL_TAG, 0, SMALL_TAG.length)) return true;
        return ByteArrayUtils.equals(bytes, 2, length, TAG, 0, TAG.length);
    }

    /**
     * Reads the tag string and throws an IOException quoting the text found unless it equals
     * SMALL_TAG or TAG. pos is taken before readUTFBytes because with a resource the returned
     * array is the whole backing array, and the string starts at the old pointer position. With
     * neither a resource nor a pointer, getPos gives 0, which is the start of the fresh copy.
     */
    static void checkTag(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        int pos = getPos(filePointer);
        byte[] bytes = readUTFBytes(in, filePointer, resource);
        int length = BinaryUtils.getUnsignedShort(bytes, pos);
        pos += 2;
        if (ByteArrayUtils.equals(bytes, pos, length, SMALL_TAG, 0, SMALL_TAG.length)) return;

        if (ByteArrayUtils.equals(bytes, pos, length, TAG, 0, TAG.length)) return;
        throw new IOException("Illegal format; TimeSeriesArray tag missing;" + new String(bytes, pos, length, IOUtils.UTF8_CHARSET));
    }

    /**
     * Reads the version string the same way as checkTag and maps "9.0" down to "1.0" onto the ints
     * 9 to 1. readSources and readFlagSourceColumns take this number, and a value of 9 or more
     * changes the source encoding. Any other text throws an IOException.
     */
    static int parseVersion(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        int pos = getPos(filePointer);
        byte[] bytes = readUTFBytes(in, filePointer, resource);
        int length = BinaryUtils.getUnsignedShort(bytes, pos);
        pos += 2;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_9, 0, VERSION_9.length)) return 9;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_8, 0, VERSION_8.length)) return 8;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_7, 0, VERSION_7.length)) return 7;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_6, 0, VERSION_6.length)) return 6;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_5, 0, VERSION_5.length)) return 5;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_4, 0, VERSION_4.length)) return 4;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_3, 0, VERSION_3.length)) return 3;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_2, 0, VERSION_2.length)) return 2;
        if (ByteArrayUtils.equals(bytes, pos, length, VERSION_1, 0, VERSION_1.length)) return 1;
        throw new IOException("Illegal format; Unknown version format;"
                + new String(bytes, pos, length, IOUtils.UTF8_CHARSET));
    }

    /**
     * Resolves the stored time step against the one the caller may already know. An int id of -1
     * means no step was marshalled, so the caller's step is required. Otherwise the id must name a
     * known TimeStepType and, if a step was passed, match its type. For SIMPLE_EQUIDISTANT with a
     * passed step, the 16 stored bytes are skipped instead of parsed. For other types the stored
     * step is unmarshalled so the stream stays aligned, and a passed step takes precedence over
     * it.
     */
    static TimeStep parseTimeStep(TimeStep timeStep, DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        int timeStepTypeIntId = readInt(in, filePointer, resource);
        if (timeStepTypeIntId == -1) {
            if (timeStep == null)
                throw new IOException("Time step is missing, when not marshalled time step should be passed as argument;" + timeStepTypeIntId);
            return timeStep;
        }

        // unmarshall timestep object & check with parameter
        TimeStepType timeStepType = TimeStepType.getByIntId(timeStepTypeIntId);
        if (timeStepType == null)
            throw new IOException("Illegal format; Unknown time step type int id;" + timeStepTypeIntId);

        if (timeStep != null && timeStep.getType() != timeStepType)
            throw new IOException("Illegal format;  Expected time step " + timeStep.getType() + " found time step " + timeStepType);

        if (timeStepType == TimeStepType.SIMPLE_EQUIDISTANT && timeStep != null) {
            // skip the marshalled time step, the passed time step is used instead
            in.skipBytes(4 * 4);
            return timeStep;
        }

        TimeStep unmarshalledTimeStep = timeStepType.getUnmarshaller().unmarshal(in);
        if (timeStep == null)
            return unmarshalledTimeStep;
        // Evaluated only when assertions are enabled.
        assert timeStep.getMaximumStepMillis() == unmarshalledTimeStep.getMaximumStepMillis();
        return timeStep;
    }

    /**
     * One leading byte covers all flags. The value 100 means per-value bytes follow, read raw or
     * compressed by readBytes. Any other value is copied into flags[0..size). Entries from size
     * onwards are not touched.
     */
    static void readFlags(DataInput in, FilePointer filePointer, ByteArrayResource resource, boolean compressed, byte[] flags, int size) throws IOException {
        byte overallFlag = in.readByte();
        if (overallFlag == 100) { // Default quality flag.
            readBytes(in, filePointer, resource, compressed, flags, size);
        } else Arrays.fill(flags, 0, size, overallFlag);
    }

    /**
     * Fills a source column of length capacity, of which only the first size entries are set. A
     * leading 0 means the column is absent and yields null. oldArray is reused only when its
     * length equals capacity, so callers that keep capacity stable avoid an allocation.
     */
    static byte[] readSources(DataInput in, FilePointer filePointer, ByteArrayResource resource, boolean compressed, byte[] oldArray, int size, int capacity, int version) throws IOException {
        byte overallFlagSource = in.readByte();
        if (overallFlagSource == 0) return null; // no source array

        byte[] res = oldArray != null && oldArray.length == capacity ? oldArray : new byte[capacity];

        // From version 9, 99 announces per-value bytes and any other non-zero byte is the value of
        // every entry. Before version 9, per-value bytes always follow a non-zero byte.
        if (version >= 9) {
            if (overallFlagSource == 99)
                readBytes(in, filePointer, resource, compressed, res, size); // Default source flag is unknown which we now use for serialization of mixed source array
            else
                Arrays.fill(res, 0, size, overallFlagSource);
        } else {
            readBytes(in, filePointer, resource, compressed, res, size);
        }

        return res;
    }

    static byte[][] readFlagSourceColumns(DataInput in, FilePointer filePointer, ByteArrayResource resource, boolean compressed, byte[][] oldArrays, int size, int capacity, int version) throws IOException {
        // The count is read unsigned, while marshallFlagSourceColumns asserts it stays within 127.
        int count = in.readByte() & 0xFF;
        // No columns yields the shared empty jagged array rather than null.
        if (count == 0) return ByteArrayUtils.EMPTY_JAGGED_ARRAY;
        byte[][] res = new byte[count][];
        for (int i = 0; i < res.length; i++)
            res[i] = readSources(in, filePointer, resource, compressed, i < oldArrays.length ? oldArrays[i] : null, size, capacity, version);
        return res;
    }

    /**
     * Allocates an array of length capacity and fills its first size bytes, so capacity must be at
     * least size.
     */
    static byte[] readBytes(DataInput in, FilePointer filePointer, ByteArrayResource resource, boolean compressed, int size, int capacity) throws IOException {
        byte[] res = new byte[capacity];
        readBytes(in, filePointer, resource, compressed, res, size);
        return res;
    }

    /**
     * The uncompressed branch reads size raw bytes through in. Compressed data is an int byte
     * count followed by that many bytes, which are expanded into res[0..size). A
     * DataFormatException from the expansion is rethrown as an IOException with the same message.
     */
    private static void readBytes(DataInput in, FilePointer filePointer, ByteArrayResource resource, boolean compressed, byte[] res, int size) throws IOException {
        if (!compressed) {
            in.readFully(res, 0, size);
            return;
        }

        int compressedSize = readInt(in, filePointer, resource);
        // pos must be captured before getBytes, because with a resource getBytes advances the
        // pointer past the payload.
        int pos = getPos(filePointer);
        byte[] buffer = getBytes(in, filePointer, resource, compressedSize);
        try {
            CompressUtils.expand(buffer, pos, compressedSize, res, 0, size);
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads an int count and then that many writeUTF strings. A count of 0 yields null rather than
     * an empty list. The index bytes that marshallStrings writes after the table are not consumed
     * here.
     */
    static UniqueList<String> readUniqueStrings(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        int count = readInt(in, filePointer, resource);
        if (count == 0) return null;

        String[] res = new String[count];
        for (int i = 0; i < count; i++) res[i] = in.readUTF();
        return new UniqueList<String>(res);
    }

    /**
     * Mirrors marshallProperties: a property count, then the shared string table, then each
     * Properties entry decoded against that table with one reused Builder. If the table is empty,
     * readUniqueStrings returns null and readProperties receives that null. The trailing index
     * bytes are left unread.
     */
    static UniqueList<Properties> readUniqueProperties(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        int count = readInt(in, filePointer, resource);
        if (count == 0) return null;
        UniqueList<String> uniqueStrings = readUniqueStrings(in, filePointer, resource);
        UniqueList<Properties> res = new UniqueList<Properties>(count);
        Properties.Builder builder = new Properties.Builder();
        for (int i = 0; i < count; i++)
            res.add(PropertyUtils.readProperties(in, uniqueStrings, builder));
        return res;
    }

    /**
     * Returns the pointer position, or 0 without a pointer, which is where a freshly read copy
     * starts. The long position is cast to int, so offsets must fit in an int.
     */
    static int getPos(FilePointer filePointer) throws IOException {
        if (filePointer == null) return 0;
        return (int) filePointer.getFilePointer();
    }

    /**
     * With a resource, the pointer is advanced by size and the whole backing array is returned, so
     * the payload begins at the position getPos gave before this call. Without a resource, a new
     * array holding exactly the payload is read, and the payload starts at 0.
     */
    static byte[] getBytes(DataInput in, FilePointer filePointer, ByteArrayResource resource, int size) throws IOException {
        if (resource != null) {
            filePointer.move(size);
            byte[] res = resource.getBytes();
            if (res == null) throw new IllegalStateException("Resource.getBytes() is not allowed to return null during unmarshalling");
            return res;
        } else {
            byte[] res = new byte[size];
            in.readFully(res);
            return res;
        }
    }

    /**
     * Returns an array with a writeUTF-style length prefix at the caller's pos, followed by the
     * text. Without a resource, this layout is rebuilt in a fresh array by writing the length back
     * into its first two bytes, so both cases share one parsing path. With a resource, the pointer
     * is moved over the prefix and then over the text, and the backing array is returned.
     */
    private static byte[] readUTFBytes(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        if (resource == null) {
            int length = in.readUnsignedShort();
            byte[] res = new byte[2 + length];
            BinaryUtils.putUnsignedShort(res, 0, length);
            in.readFully(res, 2, length);
            return res;
        }

        byte[] res = resource.getBytes();
        if (res == null) throw new IllegalStateException("Resource.getBytes() is not allowed to return null during unmarshalling");
        int pos = (int) filePointer.move(2);
        int length = BinaryUtils.getUnsignedShort(res, pos);
        filePointer.move(length);

        return res;
    }

    /**
     * The irregular step is recognised by identity with its singleton. Every other step stores
     * only the first and last time.
     */
    static void readTimes(DataInput in, FilePointer filePointer, ByteArrayResource resource, boolean compressed, TimeStep timeStep, long[] times, int size) throws IOException {
        if (timeStep == IrregularTimeStep.INSTANCE)
            readIrregularTimeStepTimes(in, filePointer, resource, compressed, times, size);
        else
            readEquidistantTimes(in, filePointer, resource, timeStep, times, size);
    }

    /**
     * When compressed, an int payload size comes first. If it is non-zero, a long start time
     * follows, then compressed second deltas for entries 1 to size-1. A payload size of 0, or an
     * uncompressed stream, means size big-endian longs follow, which matches what
     * DataOutput.writeLong writes.
     */
    private static void readIrregularTimeStepTimes(DataInput in, FilePointer filePointer, ByteArrayResource resource, boolean compressed, long[] times, int size) throws IOException {
        int compressedSize = compressed ? readInt(in, filePointer, resource) : 0;

        if (compressedSize != 0) {
            long time = readLong(in, filePointer, resource);
            int pos = getPos(filePointer);
            byte[] bytes = getBytes(in, filePointer, resource, compressedSize);
            try {
                // Deltas land from index 1 on, because the conversion below writes the start time
                // into times[0].
                expandSecondDeltas(bytes, pos, compressedSize, times, 1, size - 1);
            } catch (DataFormatException e) {
                throw new IOException(e.getMessage(), e);
            }
            convertSecondDeltasToMillis(times, size, time);
        } else {
            // uncompressed format, plain longs
            int pos = getPos(filePointer);
            byte[] bytes = getBytes(in, filePointer, resource, size * 8);
            BinaryUtils.copy(bytes, pos, size * 8, times, 0, size, NumberType.INT64, ByteOrder.BIG_ENDIAN);
        }
        // Both paths reject times that are not ascending, so a corrupt stream fails here instead
        // of producing an unordered series.
        if (!LongArrayUtils.isAscending(times, 0, size))
            throw new IOException("Time series corrupt, times not ascending");
    }

    /**
     * Only the first and last time are stored, and the rest is regenerated from the step. Steps
     * with a fixed millisecond length fill the array directly; other steps copy from the array
     * ReadOnlyTimesArrayPool returns. The regenerated last time must equal the stored end. If it
     * does not, the IOException reports how many steps the stored period holds. size must be at
     * least 1.
     */
    static void readEquidistantTimes(DataInput in, FilePointer filePointer, ByteArrayResource resource, TimeStep timeStep, long[] times, int size) throws IOException {
        long startTime = readLong(in, filePointer, resource);
        long endTime = readLong(in, filePointer, resource);
        if (timeStep.isEquidistantMillis()) {
            timeStep.fillTimesArray(times, 0, size, startTime);
        } else {
            long[] sharedTimes = ReadOnlyTimesArrayPool.get(size, timeStep, startTime);
            LongArrayUtils.arraycopy(sharedTimes, 0, times, 0, size);
        }
        assert times[0] == startTime;
        if (times[size - 1] != endTime)
            throw new IOException("Time series corrupt, size " + size
                    + " does not match number of time steps in period "
                    + timeStep.getNrOfTimesInPeriod(Period.create(startTime, endTime)));
    }

    /**
     * Reads what marshallScalarMaps wrote, and each value is unmarshalled relative to the previous
     * non-null value. With no missings, exactly size values follow in order. Otherwise
     * size-missings values follow, each after its int index, and the slots skipped between indices
     * are set to null.
     */
    static void readScalars(DataInput in, FilePointer filePointer, ByteArrayResource resource, ScalarMap[] scalarMapValues, int size) throws IOException {
        int missings = readInt(in, filePointer, resource);
        if (missings == 0) { // Fast path without null values
            ScalarMap previousValue = null;
            for (int i = 0; i < size; i++) {
                ScalarMap value = ScalarMap.unmarshal(in, filePointer, resource, previousValue);
                scalarMapValues[i] = value;
                previousValue = value;
            }
        } else {
            ScalarMap previousValue = null;
            // For example, with size 5, missings 3 and stored indices 1 and 3: index 1 nulls slot
            // 0 and fills slot 1, and index 3 nulls slot 2 and fills slot 3. Slot 4 is not written
            // by this loop.
            for (int i = 0, n = size - missings, j = 0; i < n; i++) {
                int newIndex = readInt(in, filePointer, resource);
                while (j != newIndex) scalarMapValues[j++] = null;
                ScalarMap value = ScalarMap.unmarshal(in, filePointer, resource, previousValue);
                scalarMapValues[j++] = value;
                previousValue = value;
            }
        }
    }

    /**
     * Same layout as readScalars, except that every stored coverage is preceded by an int that
     * marshallCoverages writes as 0. Each coverage is unmarshalled with the given geometry and the
     * previous non-null coverage.
     */
    static void readCoverages(DataInput in, FilePointer filePointer, ByteArrayResource resource, Geometry geometry, Coverage[] coverageValues, int size) throws IOException {
        int missings = readInt(in, filePointer, resource);
        if (missings == 0) { // Fast path without null values
            Coverage previousValue = null;
            for (int i = 0; i < size; i++) {
                readInt(in, filePointer, resource); // discard unused number of coverage values
                Coverage value = Coverage.unmarshal(in, filePointer, resource, previousValue, geometry);
                coverageValues[i] = value;
                previousValue = value;
            }
        } else {
            Coverage previousValue = null;
            for (int i = 0, n = size - missings, j = 0; i < n; i++) {
                int newIndex = readInt(in, filePointer, resource);
                while (j != newIndex) coverageValues[j++] = null;
                readInt(in, filePointer, resource); // discard unused number of coverage values
                Coverage value = Coverage.unmarshal(in, filePointer, resource, previousValue, geometry);
                coverageValues[j++] = value;
                previousValue = value;
            }
        }
    }

    /**
     * Same missing-value layout as readScalars, but each curve stands alone. An int type id
     * selects the unmarshaller, an unknown id throws an IOException, and no previous value is
     * passed.
     */
    static void readRatingCurves(DataInput in, FilePointer filePointer, ByteArrayResource resource, RatingCurve[] ratingCurveValues, int size) throws IOException {
        int missings = readInt(in, filePointer, resource);
        if (missings == 0) { // Fast path without null values
            for (int i = 0; i < size; i++) {
                int intId = readInt(in, filePointer, resource);
                RatingCurveType ratingCurveType = RatingCurveType.getByIntId(intId);
                if (ratingCurveType == null) throw new IOException("Unknown rating curve type " + intId);
                RatingCurve value = ratingCurveType.getUnmarshaller().unmarshal(in, filePointer, resource);
                ratingCurveValues[i] = value;
            }
        } else {
            for (int i = 0, n = size - missings, j = 0; i < n; i++) {
                int newIndex = readInt(in, filePointer, resource);
                while (j != newIndex) ratingCurveValues[j++] = null;
                int intId = readInt(in, filePointer, resource);
                RatingCurveType ratingCurveType = RatingCurveType.getByIntId(intId);
                if (ratingCurveType == null) throw new IOException("Unknown rating curve type " + intId);
                RatingCurve value = ratingCurveType.getUnmarshaller().unmarshal(in, filePointer, resource);
                ratingCurveValues[j++] = value;
            }
        }
    }

    /**
     * readBoolean, readInt and readLong read from the stream, or from the backing array at the
     * position move returns while it advances the pointer by the value's width. A resource whose
     * getBytes returns null causes an IllegalStateException.
     */
    static boolean readBoolean(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        if (resource == null) return in.readBoolean();
        int pos = (int) filePointer.move(1);
        byte[] bytes = resource.getBytes();
        if (bytes == null)
            throw new IllegalStateException("Resource.getBytes() is not allowed to return null during unmarshalling");
        return bytes[pos] != 0;
    }

    /**
     * Every count, index and id in this format goes through here, so with a resource they all come
     * from the backing array.
     */
    static int readInt(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        if (resource == null) return in.readInt();
        int pos = (int) filePointer.move(4);
        byte[] bytes = resource.getBytes();
        if (bytes == null)
            throw new IllegalStateException("Resource.getBytes() is not allowed to return null during unmarshalling");
        return BinaryUtils.getInt(bytes, pos);
    }

    private static long readLong(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException {
        if (resource == null) return in.readLong();
        int pos = (int) filePointer.move(8);
        byte[] bytes = resource.getBytes();
        if (bytes == null)
            throw new IllegalStateException("Resource.getBytes() is not allowed to return null during unmarshalling");
        return BinaryUtils.getLong(bytes, pos);
    }

    /**
     * The number type is read from the start of the payload and 4 bytes are skipped. An int offset
     * follows, and then the compressed data. The expanded size must be a whole number of values
     * and exactly dstLength of them. The data is expanded into the per-thread int buffer and
     * copied into dst from dstPos as that number type, with offSet passed to the copy.
     */
    private static void expandSecondDeltas(byte[] src, int srcPos, int srcLength, long[] dst, int dstPos, int dstLength) throws DataFormatException {
        NumberType numberType = CompressUtils.getNumberType(src, srcPos, srcLength);
        srcPos += 4;
        srcLength -= 4;
        int offSet = BinaryUtils.getInt(src, srcPos);
        srcPos += 4;
        srcLength -= 4;
        int byteSize = CompressUtils.getUncompressedSize(src, srcPos, srcLength);
        if (byteSize % numberType.getSize() != 0)
            throw new DataFormatException("byteSize % numberType.getSize() != 0");
        if (dstLength * numberType.getSize() != byteSize)
            throw new IllegalArgumentException("(size - 1) * numberType.getSize() != byteSize");
        byte[] byteBuffer = getByteIntBuffer(dstLength * numberType.getSize());
        CompressUtils.expand(src, srcPos, srcLength, byteBuffer, 0, byteSize);
        BinaryUtils.copy(byteBuffer, 0, byteSize, dst, dstPos, dstLength, numberType, offSet);
    }

    /**
     * Turns times[1..size) from second deltas into absolute milliseconds: times[0] becomes
     * startTime, and each later entry is the previous time plus delta*1000. A start of 0 with
     * deltas 30 and 60 gives 0, 30000 and 90000. A delta of zero or less throws.
     */
    private static void convertSecondDeltasToMillis(long[] times, int size, long startTime) throws IOException {
        long time = startTime;
        times[0] = time;
        for (int i = 1; i < size; i++) {
            long delta = times[i];
            if (delta <= 0) throw new IOException("Time series corrupt, times not ascending");
            time = time + delta * 1000L;
            times[i] = time;
        }
    }

    /**
     * Returns this thread's array if it holds at least capacity bytes. Otherwise the cached array
     * is replaced by a new one of exactly capacity, and its memory size is registered with the
     * cache. The array may be longer than requested and may hold leftover data. It is valid only
     * until the next call on the same thread.
     */
    static byte[] getByteIntBuffer(int capacity) {
        ThreadLocalCache<byte[]> cache = BYTE_INT_BUFFER_CACHE;
        byte[] res = cache.get();
        if (res != null && res.length >= capacity) return res;

        res = new byte[capacity];
        cache.set(res, MemorySizeUtils.sizeOf(res));

        return res;
    }

    /**
     * Same growth rule as getByteIntBuffer, on a separate cache so compressed output never shares
     * an array with the int scratch data.
     */
    static byte[] getCompressBuffer(int capacity) {
        ThreadLocalCache<byte[]> cache = BYTE_COMPRESS_BUFFER_CACHE;
        byte[] res = cache.get();
        if (res != null && res.length >= capacity) return res;

        res = new byte[capacity];
        cache.set(res, MemorySizeUtils.sizeOf(res));

        return res;
    }

    /**
     * Counterpart of readFlags. A result of 100 is followed by the per-value bytes. Any other
     * result is the only byte written, and readFlags copies it into every slot, so such a result
     * must be shared by all size flags.
     */
    static void marshallFlags(DataOutput out, boolean compressed, byte[] flags, int size) throws IOException {
        int overallFlag = (int) (TimeSeriesUtils.getConstant(flags, size, (byte) 100));
        out.writeByte(overallFlag);
        if (overallFlag != 100)
            return;

        marshallBytes(out, compressed, flags, size);
    }

    /**
     * A null array is written as a single 0 and reads back as null; a getConstant result of 0 does
     * the same, so that column is dropped. Before version 9, every non-zero byte is followed by
     * all size bytes. From version 9 only 99 is, and any other byte stands for every entry.
     */
    static void marshallSources(DataOutput out, boolean compressed, byte[] sources, int size, int version) throws IOException {
        int overallFlagSource = sources == null ? 0 : (int) (TimeSeriesUtils.getConstant(sources, size, (byte) 99));
        out.writeByte(overallFlagSource);
        if (overallFlagSource == 0) return;

        if (version >= 9) {
            if (overallFlagSource != 99)
                return; // writes default source flag
        }

        marshallBytes(out, compressed, sources, size);
    }

    /**
     * Writes only the leading columns, up to the last one that does not collapse to 0. For
     * example, three columns where only the third gives 0 store a count of 2.
     */
    static void marshallFlagSourceColumns(DataOutput out, boolean compressed, byte[][] columns, int size, int version) throws IOException {
        int count = getFlagSourceColumnCount(columns, size);
        assert count <= 127;
        out.writeByte(count);
        for (int i = 0; i < count; i++)
            marshallSources(out, compressed, columns[i], size, version);
    }

    /**
     * Scans from the end for the last column whose getConstant is non-zero and returns its index
     * plus one, or 0 when every column gives 0.
     */
    private static int getFlagSourceColumnCount(byte[][] columns, int size) {
        for (int i = columns.length - 1; i >= 0; i--)
            if (TimeSeriesUtils.getConstant(columns[i], size, (byte) 99) != 0)
                return i + 1;
        return 0;
    }

    /**
     * A null or empty list is written as just the 0 count, which readUniqueStrings turns back into
     * null. Otherwise each string is written with writeUTF, followed by size index bytes from
     * marshallBytes.
     */
    static void marshallStrings(DataOutput out, boolean compressed, UniqueList<String> uniqueList, byte[] byteIndices, int size) throws IOException {
        int count = uniqueList == null ? 0 : uniqueList.size();
        out.writeInt(count);

        if (count == 0) return;

        for (int i = 0; i < count; i++) out.writeUTF(uniqueList.get(i));
        marshallBytes(out, compressed, byteIndices, size);
    }

    /**
     * After the property count, the string table is written before any entry, because each entry
     * refers into it and readUniqueProperties reads it first. The size index bytes come last.
     */
    static void marshallProperties(DataOutput out, boolean compressed, UniqueList<Properties> uniqueList, byte[] byteIndices, int size) throws IOException {
        int count = uniqueList == null ? 0 : uniqueList.size();
        out.writeInt(count);

        if (count == 0) return;

        UniqueList<String> strings = collectUniqueStrings(uniqueList, count);

        out.writeInt(strings.size());
        for (int i = 0, n = strings.size(); i < n; i++)
            out.writeUTF(strings.get(i));

        for (int i = 0, n = uniqueList.size(); i < n; i++)
            PropertyUtils.marshallProperties(out, strings, uniqueList.get(i));

        marshallBytes(out, compressed, byteIndices, size);
    }

    /**
     * Gathers every key, and every value of type STRING, from the first count entries into one
     * UniqueList, so that the entries can refer to the texts through one shared table.
     */
    private static UniqueList<String> collectUniqueStrings(UniqueList<Properties> uniqueList, int count) {
        UniqueList<String> strings = new UniqueList<String>();
        for (int i = 0; i < count; i++) {
            Properties properties = uniqueList.get(i);
            for (int j = 0, m = properties.size(); j < m; j++) {
                strings.add(properties.getKey(j));
                if (properties.getType(j) == PropertyType.STRING)
                    strings.add(properties.getString(j));
            }
        }
        return strings;
    }

    /**
     * Raw mode writes exactly size bytes with no length. Compressed mode compresses into the
     * per-thread buffer sized for the worst case, then writes the int compressed length and that
     * many bytes, the layout readBytes expects.
     */
    private static void marshallBytes(DataOutput out, boolean compressed, byte[] bytes, int size) throws IOException {
        if (!compressed) {
            out.write(bytes, 0, size);
        } else {
            int maxCompressedSize = CompressUtils.getMaxCompressedSize(size, NumberType.INT8);
            byte[] buffer = getCompressBuffer(maxCompressedSize);
            int compressedSize = CompressUtils.compress(bytes, 0, size, buffer, 0, maxCompressedSize, 1);
            out.writeInt(compressedSize);
            out.write(buffer, 0, compressedSize);
        }
    }

    /**
     * The null count is written first so the reader knows whether an index precedes each value.
     * Indices are written only when at least one entry is null, and previousValue moves only over
     * non-null entries, as in readScalars.
     */
    static void marshallScalarMaps(DataOutput out, ScalarMap[] scalarMapValues, int size) throws IOException {
        int missings = ObjectArrayUtils.countNull(scalarMapValues, 0, size);
        out.writeInt(missings);
        ScalarMap previousValue = null;
        for (int i = 0; i < size; i++) {
            ScalarMap scalarMap = scalarMapValues[i];
            if (scalarMap != null) {
                if (missings > 0) out.writeInt(i);
                scalarMap.marshall(out, previousValue);
                previousValue = scalarMap;
            }
        }
    }

    /**
     * Same layout as marshallScalarMaps, plus an int 0 before each coverage that readCoverages
     * skips. storeGeometry is passed on to each coverage's marshall.
     */
    static void marshallCoverages(DataOutput out, boolean storeGeometry, Coverage[] coverageValues, int size) throws IOException {
        int missings = ObjectArrayUtils.countNull(coverageValues, 0, size);
        out.writeInt(missings);
        Coverage previousValue = null;
        for (int i = 0; i < size; i++) {
            Coverage coverage = coverageValues[i];
            if (coverage != null) {
                if (missings > 0) out.writeInt(i);
                // count placeholder, skipped again when reading
                out.writeInt(0);
                coverage.marshall(out, previousValue, storeGeometry);
                previousValue = coverage;
            }
        }
    }

    /**
     * After the null count, each non-null curve writes its index when any entries are null, then
     * its type id, then its own encoding. readRatingCurves maps the id back to an unmarshaller.
     */
    static void marshallRatingCurves(DataOutput out, RatingCurve[] ratingCurveValues, int size) throws IOException {
        int missings = ObjectArrayUtils.countNull(ratingCurveValues, 0, size);
        out.writeInt(missings);
        for (int i = 0; i < size; i++) {
            RatingCurve ratingcurve = ratingCurveValues[i];
            if (ratingcurve != null) {
                if (missings > 0) out.writeInt(i);
                out.writeInt(ratingcurve.getType().getIntId());
                ratingcurve.marshall(out);
            }
        }
    }

    static void marshallFloats(DataOutput out, boolean compressed, float[] floatValues, int size, float marshallValueResolution, float defaultValueResolution) throws IOException {
        if (compressed) {
            float minFloatValue = FloatArrayUtils.minSkipNaN(floatValues, 0, size);
            float maxFloatValue = FloatArrayUtils.maxSkipNaN(floatValues, 0, size);
            // With no requested resolution the default is used; otherwise the coarser of the two
            // is used. With a default of 0.01, a request of 0.001 gives 0.01 and a request of 0.5
            // gives 0.5.
            float valueResolution = Float.isNaN(marshallValueResolution) ? defaultValueResolution : defaultValueResolution > marshallValueResolution ? defaultValueResolution : marshallValueResolution;
            int maxCompressedSize = CompressUtils.getMaxCompressedSize(size, minFloatValue, maxFloatValue, valueResolution);
            byte[] buffer = getCompressBuffer(maxCompressedSize);
            // Compressed output is an int length followed by the payload, built from the
            // NaN-skipping min and max. The int scratch buffer, 4 bytes per float, is in use at
            // the same time as the compress buffer.
            int compressedSize = CompressUtils.compress(floatValues, 0, size, buffer, 0, maxCompressedSize, minFloatValue, maxFloatValue, valueResolution, getByteIntBuffer(size * (Float.SIZE / 8)));
            out.writeInt(compressedSize);
            out.write(buffer, 0, compressedSize);
        } else {
            for (int i = 0; i < size; i++)
                out.writeFloat(floatValues[i]);
        }
    }

    /**
     * Rejects non-ascending times before anything is written. Regular steps store only the first
     * and last time, so size must be at least 1. Uncompressed irregular times are plain longs with
     * no leading int, which matches the reader treating an uncompressed stream as payload size 0.
     */
    static void marshallTimes(DataOutput out, boolean compressed, TimeStep timeStep, long[] times, int size) throws IOException {
        if (!LongArrayUtils.isAscending(times, 0, size))
            throw new IllegalStateException("Times are not ascending. " + timeStep);

        if (timeStep != IrregularTimeStep.INSTANCE) {
            out.writeLong(times[0]);
            out.writeLong(times[size - 1]);
            return;
        }
        if (!compressed) {
            for (int i = 0; i < size; i++)
                out.writeLong(times[i]);
            return;
        }

        // Deltas are tried in whole seconds, one fewer than size. A single time leaves no deltas
        // and falls back to plain longs.
        int[] incSeconds = size > 1 ? new int[size - 1] : null;
        if (incSeconds != null) incSeconds[0] = 0;

        int minDelta = Integer.MAX_VALUE;
        int maxDelta = Integer.MIN_VALUE;

        long time = times[0];
        for (int i = 0, n = size - 1; i < n; i++) {
            long nextTime = times[i + 1];
            long deltaMillis = nextTime - time;
            assert (deltaMillis >= 0);
            // Any delta that is not a whole second, or whose millisecond value exceeds
            // Integer.MAX_VALUE, abandons delta encoding for the whole series. For times 0, 30000
            // and 90000 the deltas are 30 and 60, with min 30 and max 60; a step of 1500 ms falls
            // back.
            if (deltaMillis % 1000 != 0 || deltaMillis > Integer.MAX_VALUE) {
                incSeconds = null;
                break;
            }
            int delta = (int) (deltaMillis / 1000);
            assert (delta > 0);
            if (delta < minDelta) minDelta = delta;
            if (delta > maxDelta) maxDelta = delta;
            incSeconds[i] = delta;
            time = nextTime;
        }

        // The int 0 takes the place of the payload size and tells the reader that size plain longs
        // follow.
        if (incSeconds == null) {
            out.writeInt(0);
            for (int i = 0; i < size; i++)
                out.writeLong(times[i]);

        } else {
            // The payload size, start time and payload are written in the order
            // readIrregularTimeStepTimes reads them. The min and max delta bound the worst-case
            // buffer size and are passed to the compressor.
            int maxCompressedSize = CompressUtils.getMaxCompressedSize(size - 1, minDelta, maxDelta);
            byte[] buffer = getCompressBuffer(maxCompressedSize);
            int compressedSize = CompressUtils.compress(incSeconds, 0, size - 1, buffer, 0, maxCompressedSize, minDelta, maxDelta);

            out.writeInt(compressedSize);
            out.writeLong(times[0]);
            out.write(buffer, 0, compressedSize);
        }
    }
}

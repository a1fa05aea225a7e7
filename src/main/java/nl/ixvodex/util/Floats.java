/*
 * Stores a grid of float cells, with NaN meaning missing, either as a raw array or as compressed
 * bytes held directly or sliced from a shared resource. Writes go through applyPrivateValues,
 * which picks an integer encoding from the cached extremes and the resolution, writes big-endian
 * bytes and compresses them unless instant compression is off. Reads decode with the same type,
 * offset and resolution. Cached min, max and missings status answer many queries without decoding.
 * putValues may encode on a pool thread, so most public methods first wait in acquireSemaphore,
 * and per-thread scratch arrays are reused between calls.
 */
package nl.ixvodex.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.io.FilePointer;

public final class Floats implements CloneableObject, MemorySizeProvider {
  /**
   * Each calling thread holds one semaphore per background slot. Its permit is released when that
   * thread's last job in the slot finishes, so the slot and its scratch buffer can be used again.
   */
  private static final ThreadLocal<Semaphore> SEMAPHORE_THREAD_LOCAL_1 = new ThreadLocal<>();
  private static final ThreadLocal<Semaphore> SEMAPHORE_THREAD_LOCAL_2 = new ThreadLocal<>();
  /**
   * Shared pool that runs the background encoding jobs submitted by putValues. Its threads run one
   * step below normal priority.
   */
  private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
      2, 10,
      1, java.util.concurrent.TimeUnit.SECONDS,
      new LinkedBlockingQueue<>(),
      ThreadUtils.createThreadFactory(
          new ThreadGroup("_Floats"),
          Thread.NORM_PRIORITY - 1, "_floats_compression-")
  );

  /**
   * Scratch arrays are kept per thread and grown on demand by get and getBuffer. Their contents
   * stay valid only until the same cache is used again on that thread.
   */
  private static final ThreadLocalCache<byte[]> COMPRESSED_BUFFER = new ThreadLocalCache<>();
  private static final ThreadLocalCache<byte[]> UNCOMPRESSED_BUFFER = new ThreadLocalCache<>();
  private static final ThreadLocalCache<float[]> MASK_BUFFER = new ThreadLocalCache<>();
  private static final ThreadLocalCache<float[]> FLOATS_BUFFER = new ThreadLocalCache<>();
  /**
   * Copies of values handed to the pool. Each buffer pairs with the slot semaphore of the same
   * number, which keeps it from being overwritten while a job still reads it.
   */
  private static final ThreadLocalCache<float[]> BACKGROUND_COMPRESSION_BUFFER_1 = new ThreadLocalCache<>();
  private static final ThreadLocalCache<float[]> BACKGROUND_COMPRESSION_BUFFER_2 = new ThreadLocalCache<>();
  /**
   * Operands and intermediate results get their own caches, so values read from other grids on the
   * same thread don't overwrite each other or FLOATS_BUFFER.
   */
  private static final ThreadLocalCache<float[]> A_FLOATS_BUFFER = new ThreadLocalCache<>();
  private static final ThreadLocalCache<float[]> B_FLOATS_BUFFER = new ThreadLocalCache<>();
  private static final ThreadLocalCache<float[]> C_FLOATS_BUFFER = new ThreadLocalCache<>();
  /**
   * Base figure that getMemorySize adds the array sizes to.
   */
  public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(Floats.class);

  /**
   * Missings status codes. marshall writes them as a single byte and unmarshal reads them back.
   */
  public static final int CONTAINS_MISSINGS_UNKNOWN = 0x0;
  public static final int NO_MISSINGS = 0x1;
  public static final int SOME_MISSINGS = 0x2;
  public static final int ONLY_MISSINGS = 0x3;

  public static final int DEFAULT_GEOMETRY = 0x0;
  public static final int PREVIOUS_GEOMETRY = 0x1;
  public static final int MARSHALLED_GEOMETRY = 0x2;

  public static final Floats[] EMPTY_ARRAY = new Floats[0];

  /**
   * Candidate integer types passed to NumberType.getBestSuitableIntType when
   * updateAutomaticNumberType chooses the storage type.
   */
  private static final List<NumberType> DEFAULT_ALLOWED_INT_NUMBER_TYPES = Arrays.asList(
      NumberType.INT8, NumberType.UINT8,
      NumberType.INT16, NumberType.UINT24,
      NumberType.INT32, NumberType.UINT32);

  // Internal state
  private int size = -1; // number of floats; with a mask this is mask.getMaxDstIndex() + 1
  /**
   * While set, every method that changes values throws IllegalStateException. freeze also clears
   * resizable.
   */
  private boolean frozen = false;
  /**
   * Put methods may change size only while this is true. setMask and freeze clear it, and nothing
   * sets it again.
   */
  private boolean resizable = true;
  private IndexMap mask = null; // must meet condition mask.getMaxDstIndex() + 1 == size
  // Double buffering
  private Semaphore semaphore = null;
  // backing arrays, either floatValues or the compressed bytes (compressedValues or resource) will be set
  private byte[] compressedValues = null;
  /**
   * When set, the compressed data is the compressedLength bytes starting at resourcePos in the
   * resource's array. A null array from the resource means the data was deleted, and reads then
   * yield NaN. The empty-array sentinel from the non-blocking getter means the bytes are not
   * loaded yet.
   */
  private ByteArrayResource resource = null;
  private int resourcePos = -1;
  /**
   * Length of the compressed form, or -1 when none exists. A value of -1 together with a null
   * floatValues means no data was ever stored, and reads return NaN.
   */
  private int compressedLength = -1;
  private float[] floatValues = null;
  /**
   * When true, every write compresses at once and drops floatValues. When false, the raw array is
   * kept and compressed data is expanded into it on first access, which also makes getValue and
   * setValue usable.
   */
  private boolean instantCompressionEnabled = true;

  // General info
  private float minValue = Float.NaN;
  /**
   * Both extremes are NaN exactly when no real value is present. putValues and unmarshal reject a
   * NaN in only one of them.
   */
  private float maxValue = Float.NaN;
  /**
   * Starts as ONLY_MISSINGS, which matches a grid that holds no data.
   */
  private int missingsStatus = ONLY_MISSINGS;

  // Number type info
  private NumberType numberType = NumberType.FLOAT;
  private List<NumberType> allowedIntNumberTypes = DEFAULT_ALLOWED_INT_NUMBER_TYPES;
  /**
   * Step used to map values to integers; a NaN step keeps FLOAT storage. The multiplier path of
   * put can make it negative, which getValueResolution hides with Math.abs.
   */
  private float valueResolution;
  /**
   * Offset and missing code are only used by integer types. FLOAT storage keeps NaN and
   * Integer.MIN_VALUE here, and marshall writes the two only for integer types.
   */
  private float valueOffset = Float.NaN;
  private int missingValue = Integer.MIN_VALUE;

  /**
   * Uses a NaN resolution, so values stay FLOAT-encoded unless compress later supplies a real step
   * before the first compression.
   */
  public Floats(int size) {
    this(size, Float.NaN);
  }

  public Floats(int size, float valueResolution) {
    this.size = size;
    this.valueResolution = valueResolution;
  }

  /**
   * Makes the grid read-only: value writes throw IllegalStateException, and the size is fixed as
   * well.
   */
  public void freeze() {
    frozen = true;
    resizable = false;
  }

  public boolean isFrozen() {
    return frozen;
  }

  /**
   * Fixes the size but still allows writes of the same length.
   */
  public void freezeSize() {
    resizable = false;
  }

  public boolean isResizable() {
    return resizable;
  }

  /**
   * Rejects a zero or negative resolution. The values are copied, possibly onto a pool thread, so
   * the caller may reuse its array at once.
   */
  public Floats(float[] values, float valueResolution) {
    if (values == null) {
      throw new IllegalArgumentException("values == null");
    }
    if (valueResolution <= 0f) {
      throw new IllegalArgumentException("valueResolution <= 0f");
    }
    this.valueResolution = valueResolution;
    putValues(values);
  }

  /**
   * With no compressed form yet, this sets the resolution, picks the number type and compresses
   * the raw array. Otherwise it only re-quantizes to a coarser step: a grid stored at 0.01 asked
   * for 0.1 is decoded and re-encoded, while 0.005 or NaN leaves it unchanged. An all-missing grid
   * has nothing to quantize.
   */
  public void compress(float valueResolution) {
    acquireSemaphore();
    if (compressedLength == -1) {
      // No compressed form means the raw array must exist, so a grid that never received data
      // fails this assertion.
      assert floatValues != null;
      this.valueResolution = valueResolution;
      updateAutomaticNumberType();
      compress();
    } else {
      if (missingsStatus == ONLY_MISSINGS) return;
      if (valueResolution <= this.valueResolution || Float.isNaN(valueResolution)) return;
      // The values are decoded before the resolution changes, because decoding needs the old step.
      final float[] values = getPrivateValues(FLOATS_BUFFER);
      this.valueResolution = valueResolution;
      applyPrivateValues(values);
    }
  }

  /**
   * Replaces every backing form with freshly compressed bytes. The number type must already match
   * the current extremes.
   */
  private void compress() {
    compressedValues = compress(floatValues);
    compressedLength = compressedValues.length;
    resource = null;
    resourcePos = -1;
    floatValues = null;
  }

  /**
   * Compresses into a per-thread buffer sized for the worst case, then copies out only the used
   * bytes so the buffer can be reused.
   */
  private byte[] compress(float[] floatValues) {
    final byte[] buffer = getBuffer(COMPRESSED_BUFFER, getMaxCompressedSize());
    final int size = compress(floatValues, buffer);
    return ByteArrayUtils.copyOfRange(buffer, 0, size);
  }

  /**
   * Returns the number of compressed bytes written. The element size is passed to the compressor
   * along with the data.
   */
  private int compress(float[] floatValues, byte[] compressed) {
    final int byteSize = getUncompressedByteSize();
    final byte[] uncompressed = getBuffer(UNCOMPRESSED_BUFFER, byteSize);
    convertToBytes(floatValues, uncompressed);
    return CompressUtils.compress(uncompressed, 0, byteSize, compressed, 0, compressed.length, numberType.getSize());
  }

  /**
   * Encodes each value as numberType big-endian bytes using the offset, resolution and missing
   * code. With a mask, the mask's inverse first gathers the mapped cells into a packed array of
   * mask.size() values, and only those are encoded.
   */
  private void convertToBytes(float[] floatValues, byte[] uncompressed) {
    final int byteSize = getUncompressedByteSize();
    if (mask == null) {
      assert uncompressed.length >= byteSize;
      BinaryUtils.copy(floatValues, 0, size, uncompressed, 0, byteSize, numberType, valueOffset, valueResolution, missingValue, ByteOrder.BIG_ENDIAN);
    } else {
      final float[] maskBuffer = get(MASK_BUFFER, mask.size());
      mask.getInverse().copy(floatValues, maskBuffer);
      BinaryUtils.copy(maskBuffer, 0, mask.size(), uncompressed, 0, byteSize, numberType, valueOffset, valueResolution, missingValue, ByteOrder.BIG_ENDIAN);
    }
  }

  /**
   * Returns true when the buffer holds the data, or holds NaN because the resource was deleted.
   * Returns false only when a non-blocking read found the bytes not loaded yet. In both failure
   * cases the buffer is filled with NaN.
   */
  private boolean expand(float[] buffer, boolean nonBlocking) throws IOException {
    final int byteSize = getUncompressedByteSize();
    final byte[] uncompressed = getBuffer(UNCOMPRESSED_BUFFER, byteSize);
    ExpandResult expandResult = expand(uncompressed, nonBlocking);
    if (expandResult != ExpandResult.SUCCESSFUL) {
      Arrays.fill(buffer, Float.NaN);
      return expandResult != ExpandResult.BLOCKED;
    }
    convertToFloats(uncompressed, buffer);
    return true;
  }

  /**
   * Reverses convertToBytes: decodes the packed values, and with a mask copies them through the
   * mask into buffer at full size.
   */
  private void convertToFloats(byte[] uncompressed, float[] buffer) {
    final int byteSize = getUncompressedByteSize();
    if (mask == null) {
      BinaryUtils.copy(uncompressed, 0, byteSize, buffer, 0, size, numberType, valueOffset, valueResolution, missingValue, ByteOrder.BIG_ENDIAN);
    } else {
      final float[] maskBuffer = get(MASK_BUFFER, mask.size());
      BinaryUtils.copy(uncompressed, 0, byteSize, maskBuffer, 0, mask.size(), numberType, valueOffset, valueResolution, missingValue, ByteOrder.BIG_ENDIAN);
      mask.copy(maskBuffer, buffer);
    }
  }

  private enum ExpandResult {
    SUCCESSFUL,
    DELETED,
    BLOCKED
  }

  /**
   * Reads from the held array at offset 0, or from the resource slice at resourcePos. The
   * non-blocking getter's empty-array sentinel is compared by identity to mean not loaded yet, and
   * a null array means deleted. Format errors are rethrown as IOException.
   */
  private ExpandResult expand(byte[] buffer, boolean nonBlocking) throws IOException {
    try {
      byte[] bytes;
      if (resource == null) {
        bytes = compressedValues;
      } else if (nonBlocking) {
        bytes = resource.getBytesNonBlocking();
        if (bytes == ByteArrayUtils.EMPTY_ARRAY) return ExpandResult.BLOCKED;
      } else {
        bytes = resource.getBytes();
      }
      if (bytes == null) return ExpandResult.DELETED;
      assert bytes.length > 0;
      final int pos = resource != null ? resourcePos : 0;
      CompressUtils.expand(bytes, pos, compressedLength, buffer, 0, getUncompressedByteSize());
      return ExpandResult.SUCCESSFUL;
    } catch (DataFormatException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Reads the compressed header only to derive size, as uncompressed bytes divided by the element
   * size: 4000 bytes of a 2-byte type give 2000 cells. It calls the blocking getter, and if the
   * resource returns null, size stays at -1. No values are decoded here.
   */
  public Floats(ByteArrayResource resource, int resourcePos, int compressedLength, float minValue, float maxValue,
                int missingsStatus, NumberType numberType, float valueResolution, float valueOffset, int missingValue) throws IOException {
    if (resource == null) throw new IllegalArgumentException("resource == null");
    if (resourcePos < 0) throw new IllegalArgumentException("pos < 0");
    if (compressedLength < 0) throw new IllegalArgumentException("length < 0");
    if (numberType == null) throw new IllegalArgumentException("numberType == null");
    if (missingsStatus != NO_MISSINGS && missingsStatus != SOME_MISSINGS && missingsStatus != ONLY_MISSINGS && missingsStatus != CONTAINS_MISSINGS_UNKNOWN)
      throw new IllegalArgumentException("unknown missingsStatus");

    try {
      final byte[] bytes = resource.getBytes();
      if (bytes != null) {
        final int uncompressedSize = CompressUtils.getUncompressedSize(bytes, resourcePos, compressedLength);
        size = uncompressedSize / numberType.getSize();
      }
    } catch (DataFormatException e) {
      throw new IOException(e.getMessage(), e);
    }
    compressedValues = null;
    this.compressedLength = compressedLength;
    this.resource = resource;
    this.resourcePos = resourcePos;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.missingsStatus = missingsStatus;
    this.numberType = numberType;
    this.valueResolution = valueResolution;
    this.valueOffset = valueOffset;
    this.missingValue = missingValue;
  }

  /**
   * Keeps the given array as the compressed form and derives size from its header. A malformed
   * header is reported as IllegalArgumentException, whereas the resource constructor reports
   * IOException.
   */
  public Floats(byte[] compressedValues, float minValue, float maxValue, int missingsStatus,
                NumberType numberType, float valueResolution, float valueOffset, int missingValue) {
    if (compressedValues == null) {
      throw new IllegalArgumentException("compressedValues == null");
    }
    if (numberType == null) {
      throw new IllegalArgumentException("numberType == null");
    }
    if (missingsStatus != NO_MISSINGS && missingsStatus != SOME_MISSINGS && missingsStatus != ONLY_MISSINGS && missingsStatus != CONTAINS_MISSINGS_UNKNOWN) {
      throw new IllegalArgumentException("unknown missingsStatus");
    }
    try {
      final int uncompressedSize = CompressUtils.getUncompressedSize(compressedValues, 0, compressedValues.length);
      size = uncompressedSize / numberType.getSize();
    } catch (DataFormatException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    this.compressedValues = compressedValues;
    this.compressedLength = compressedValues.length;
    resource = null;
    resourcePos = -1;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.missingsStatus = missingsStatus;
    this.numberType = numberType;
    this.valueResolution = valueResolution;
    this.valueOffset = valueOffset;
    this.missingValue = missingValue;
  }

  /**
   * Includes the missings status byte, which is the layout unmarshal reads.
   */
  public void marshall(DataOutput out) throws IOException {
    marshall(out, true);
  }

  /**
   * Layout: minValue, maxValue, an optional status byte, the number type id byte, and for integer
   * types the missing code, resolution and offset; then an int length and the compressed bytes.
   * Because unmarshal always reads the status byte, a stream written without it does not match
   * unmarshal.
   */
  public void marshall(DataOutput out, boolean marshallMissingStatus) throws IOException {
    acquireSemaphore();
    final byte[] resourceBytes;
    if (resource != null) {
      // The blocking getter is used because the bytes are copied to the output below.
      resourceBytes = resource.getBytes();
      if (resourceBytes == null) {
        // fill always re-encodes, so afterwards the NaN grid is written below in place of the
        // resource bytes.
        fill(Float.NaN);
      }
    } else {
      resourceBytes = null;
    }

    out.writeFloat(minValue);
    out.writeFloat(maxValue);
    if (marshallMissingStatus) {
      out.writeByte(missingsStatus);
    }
    final NumberType numberType = this.numberType;
    out.writeByte(numberType.getIntId());
    if (numberType.isInteger()) {
      out.writeInt(missingValue);
      out.writeFloat(valueResolution);
      out.writeFloat(valueOffset);
    }
    // With instant compression on, a raw-only grid is compressed in place before writing.
    if (compressedLength == -1 && instantCompressionEnabled) {
      compress();
    }
    if (compressedValues != null) {
      out.writeInt(compressedLength);
      out.write(compressedValues);
    } else if (resourceBytes != null) {
      out.writeInt(compressedLength);
      ByteArrayUtils.checkArg("resourceBytes", resourceBytes, resourcePos, compressedLength);
      out.write(resourceBytes, resourcePos, compressedLength);
    } else {
      // With instant compression off the raw array is kept. The bytes are compressed into scratch
      // space and written without changing the grid's state.
      assert floatValues != null;
      final byte[] compressed = getBuffer(COMPRESSED_BUFFER, getMaxCompressedSize());
      int compressedLength = compress(floatValues, compressed);
      out.writeInt(compressedLength);
      out.write(compressed, 0, compressedLength);
    }
  }

  public IndexMap getMask() {
    // A non-null mask always sets size to one past its largest destination index.
    assert mask == null || mask.getMaxDstIndex() + 1 == size;
    return mask;
  }

  /**
   * Only a resizable grid holding exactly mask.size() values can be masked. The stored data is
   * kept and becomes the packed form, size grows to mask.getMaxDstIndex() + 1 and is then fixed.
   * For example, 3 stored values with largest destination 9 give size 10. A grid with no missings
   * becomes SOME_MISSINGS, because the grown size has cells that no stored value covers.
   */
  public void setMask(IndexMap mask) {
    acquireSemaphore();
    if (mask == null) {
      throw new IllegalArgumentException("mask == null");
    }
    if (mask.size() != size) {
      throw new IllegalArgumentException("mask.size() != size");
    }
    if (mask.getMinDstIndex() != 0) {
      throw new IllegalArgumentException("mask.getMinDstIndex()");
    }
    if (mask.getMaxDstIndex() < size) {
      throw new IllegalArgumentException("mask.getMaxDstIndex() < size");
    }
    if (!resizable) {
      throw new IllegalStateException("!resizable");
    }
    if (missingsStatus == NO_MISSINGS) {
      missingsStatus = SOME_MISSINGS;
    }
    this.mask = mask;
    size = mask.getMaxDstIndex() + 1;
    this.resizable = false;
  }

  public float getMinValue() {
    acquireSemaphore();
    return minValue;
  }

  public float getMaxValue() {
    acquireSemaphore();
    return maxValue;
  }

  public boolean containsNaN() {
    acquireSemaphore();
    if (missingsStatus == CONTAINS_MISSINGS_UNKNOWN) {
      // With an unknown status, the values are decoded and rescanned. This also refreshes min and
      // max, and turns infinities in a raw array into NaN in place.
      calculateMinMaxMissingValues(getPrivateValues(FLOATS_BUFFER));
    }
    return missingsStatus == SOME_MISSINGS || missingsStatus == ONLY_MISSINGS;
  }

  public void read(float[] buffer) throws IOException {
    read(buffer, false);
  }

  /**
   * The buffer may be longer than size; only the first size entries are written. With instant
   * compression off, compressed data is first expanded into the raw array, so later reads copy
   * instead of decoding.
   */
  public boolean read(float[] buffer, boolean nonBlocking) throws IOException {
    acquireSemaphore();
    if (buffer.length < size) {
      throw new IllegalArgumentException("buffer.length < size");
    }
    if (floatValues == null && compressedLength == -1) {
      Arrays.fill(buffer, 0, size, Float.NaN);
      return true;
    }

    if (!instantCompressionEnabled && floatValues == null) {
      expand();
    }
    if (floatValues != null) {
      FloatArrayUtils.arraycopy(floatValues, 0, buffer, 0, size);
      return true;
    }
    return expand(buffer, nonBlocking);
  }

  public void read(float[] buffer, IndexMap indexMap) throws IOException {
    read(buffer, indexMap, null, null, null);
  }

  /**
   * Copies cells through indexMap into buffer, decoding straight from the compressed bytes where
   * possible so no raw array has to be built. The counters are only passed on in the unmasked
   * compressed branch.
   */
  public void read(float[] buffer, IndexMap indexMap, int[] valueCounter, double[] missingValueCounter, double[] totalWeightCounter) throws IOException {
    acquireSemaphore();
    if (buffer == null) throw new IllegalArgumentException("buffer == null");
    if (indexMap == null) throw new IllegalArgumentException("indexMap == null");
    if (indexMap.getMaxSrcIndex() >= size) throw new IllegalArgumentException("indexMap.getMaxSrcIndex() >= size");
    if (indexMap.getMaxDstIndex() >= buffer.length) throw new IllegalArgumentException("indexMap.getMaxDstIndex() >= buffer.length");
    if (floatValues != null) {
      indexMap.copy(floatValues, buffer);
      return;
    }
    try {
      // Reading through exactly the mask's inverse (the same object) just yields the packed
      // values. They are decoded into the first mask.size() entries of buffer with no remapping.
      if (mask != null && indexMap == mask.getInverse()) {
        final int byteSize = mask.size() * numberType.getSize();
        final byte[] uncompressed = getBuffer(UNCOMPRESSED_BUFFER, byteSize);
        final ExpandResult result = expand(uncompressed, false);
        // A blocking expand never reports BLOCKED.
        assert result != ExpandResult.BLOCKED;
        if (result == ExpandResult.DELETED) {
          Arrays.fill(buffer, 0, mask.size(), Float.NaN);
          return;
        }
        BinaryUtils.copy(uncompressed, 0, byteSize, buffer, 0, mask.size(), numberType, valueOffset, valueResolution, missingValue, ByteOrder.BIG_ENDIAN);
      } else {
        // Without a mask, the map's source indices address stored values directly. With a mask,
        // they are first remapped through its inverse to packed positions.
        final byte[] bytes = compressedValues == null ? resource.getBytes() : compressedValues;
        final int pos = compressedValues == null ? resourcePos : 0;
        final int marshalledSize = CompressUtils.getUncompressedSize(bytes, pos, compressedLength) / numberType.getSize();
        final int expectedSize = mask == null ? size : mask.size();
        assert marshalledSize == expectedSize;
        if (mask != null) {
          indexMap.remapSrcIndices(mask.getInverse()).expand(bytes, pos, compressedLength, buffer, numberType, valueResolution, valueOffset, missingValue);
        } else {
          indexMap.expand(bytes, pos, compressedLength, buffer, numberType, valueResolution, valueOffset, missingValue, valueCounter, missingValueCounter, totalWeightCounter);
        }
      }
    } catch (DataFormatException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * The values are copied before this returns. If a slot is free they go to a per-thread
   * background buffer for a pool job; otherwise they are encoded on this thread. Either way,
   * extremes and status are recomputed from the values.
   */
  public void putValues(final float[] values) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    if (!resizable && values.length != size) throw new IllegalStateException("!resizable && values.length != size");
    size = values.length;
    // The second slot is tried only when this thread's job in the first slot is still running.
    boolean successful = compressInBackground(values, BACKGROUND_COMPRESSION_BUFFER_1, SEMAPHORE_THREAD_LOCAL_1) ||
        compressInBackground(values, BACKGROUND_COMPRESSION_BUFFER_2, SEMAPHORE_THREAD_LOCAL_2);
    if (successful) return;
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values);
  }

  /**
   * Returns false when this thread's job in the slot is still running. Otherwise it copies the
   * values into the slot's buffer, installs a fresh zero-permit semaphore so accessors wait, and
   * submits a job that encodes and then releases both semaphores, even if encoding throws. The
   * slot permit ensures the previous job has finished reading the shared buffer before it is
   * overwritten.
   */
  private boolean compressInBackground(float[] values, ThreadLocalCache<float[]> backgroundCompressionBufferCache,
                                       ThreadLocal<Semaphore> semaphoreThreadLocal) {
    final Semaphore semaphore = semaphoreThreadLocal.get();
    // A null semaphore means this thread has never used the slot.
    if (semaphore != null && !semaphore.tryAcquire()) return false;

    final float[] backgroundCompressionBuffer = get(backgroundCompressionBufferCache, values.length);
    FloatArrayUtils.arraycopy(values, 0, backgroundCompressionBuffer, 0, values.length);
    final Semaphore newThreadLocalSemaphore = new Semaphore(0);
    final Semaphore newSemaphore = new Semaphore(0);
    // Set before submitting, so no accessor can run ahead of the job.
    this.semaphore = newSemaphore;
    semaphoreThreadLocal.set(newThreadLocalSemaphore);
    THREAD_POOL_EXECUTOR.submit(() -> {
      try {
        // Uses the grid's monitor, the same one acquireSemaphore takes to clear the field.
        synchronized (Floats.this) {
          calculateMinMaxMissingValues(backgroundCompressionBuffer);
          applyPrivateValues(backgroundCompressionBuffer);
        }
        return null;
      } finally {
        newThreadLocalSemaphore.release();
        newSemaphore.release();
      }
    });
    return true;
  }

  /**
   * Takes the caller's extremes and status instead of scanning, after checking that they are
   * finite, both NaN or both real, ordered, and a known status code. For example, min 2 with max
   * NaN is rejected. Encoding always runs on this thread.
   */
  public void putValues(float[] values, float minValue, float maxValue, int missingsStatus) {
    acquireSemaphore();
    if (minValue == Float.NEGATIVE_INFINITY) {
      throw new IllegalArgumentException("minValue == Float.NEGATIVE_INFINITY");
    }
    if (minValue == Float.POSITIVE_INFINITY) {
      throw new IllegalArgumentException("minValue == Float.POSITIVE_INFINITY");
    }
    if (maxValue == Float.NEGATIVE_INFINITY) {
      throw new IllegalArgumentException("maxValue == Float.NEGATIVE_INFINITY");
    }
    if (maxValue == Float.POSITIVE_INFINITY) {
      throw new IllegalArgumentException("maxValue == Float.POSITIVE_INFINITY");
    }
    if (Float.isNaN(minValue) ^ Float.isNaN(maxValue)) {
      throw new IllegalArgumentException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");
    }
    if (minValue > maxValue) {
      throw new IllegalArgumentException("minValue > maxValue");
    }
    if (missingsStatus < CONTAINS_MISSINGS_UNKNOWN || missingsStatus > ONLY_MISSINGS) {
      throw new IllegalArgumentException("missingsStatus < 0 || missingsStatus > 3 " + missingsStatus);
    }
    if (frozen) throw new IllegalStateException("frozen");
    if (!resizable && values.length != size) throw new IllegalArgumentException("!resizable && values.length != size");

    this.minValue = minValue;
    this.maxValue = maxValue;
    this.missingsStatus = missingsStatus;
    size = values.length;
    applyPrivateValues(values);
  }

  /**
   * Needs instant compression off. The first call expands compressed data into the raw array, and
   * later calls index it directly. With no data at all it returns NaN without checking the index.
   */
  public float getValue(int cellIndex) {
    acquireSemaphore();
    if (instantCompressionEnabled) {
      throw new IllegalStateException("instantCompressionEnabled");
    }
    if (floatValues == null && compressedLength == -1) return Float.NaN;
    if (floatValues == null) expand();
    return floatValues[cellIndex];
  }

  /**
   * Needs instant compression off. Any compressed form is dropped because the raw array now
   * differs from it. A grid without data first gets a NaN-filled array of size cells.
   */
  public void setValue(int cellIndex, float value) {
    acquireSemaphore();
    if (instantCompressionEnabled) {
      throw new IllegalStateException("instantCompressionEnabled");
    }
    if (frozen) throw new IllegalStateException("frozen");
    if (floatValues == null && compressedLength == -1) {
      floatValues = new float[size];
      Arrays.fill(floatValues, Float.NaN);
    } else if (floatValues == null) {
      expand();
    }
    final float oldValue = floatValues[cellIndex];
    floatValues[cellIndex] = value;
    resource = null;
    resourcePos = -1;
    compressedLength = -1;
    // Overwriting a real value that held an extreme, or whose replacement falls outside the old
    // bounds (or is NaN), may change the extremes, so they are recomputed in full; otherwise they
    // only widen, and the missings status becomes unknown.
    if (!Float.isNaN(oldValue) && (oldValue == minValue || oldValue == maxValue || !(minValue <= value) || !(value <= maxValue))) {
      // With min 1 and max 5, overwriting the 5, or writing 7 over a 3, lands here. Writing 4 over
      // a 3, or 9 over a NaN, takes the cheaper branch below, where max becomes 9 in the last
      // case.
      calculateMinMaxMissingValues(floatValues);
    } else {
      if (Float.isNaN(maxValue) || value > maxValue) maxValue = value;
      if (Float.isNaN(minValue) || value < minValue) minValue = value;
      missingsStatus = CONTAINS_MISSINGS_UNKNOWN;
    }
  }

  /**
   * Returns the live raw array when one exists, so callers that modify the result change the grid
   * itself. Otherwise it decodes into the given per-thread cache, filling it with NaN if the read
   * fails. With instant compression off it first expands into the raw array.
   */
  private float[] getPrivateValues(ThreadLocalCache<float[]> cache) {
    if (floatValues == null && !instantCompressionEnabled) expand();
    if (floatValues != null) return floatValues;

    final float[] buffer = get(cache);
    assert buffer.length >= size;
    try {
      read(buffer);
    } catch (IOException e) {
      Arrays.fill(buffer, Float.NaN);
    }
    return buffer;
  }

  /**
   * Returns getSize(indexMap) values read through the map into the cache. With a map the result is
   * always the scratch array, never the raw array.
   */
  private float[] getPrivateValues(ThreadLocalCache<float[]> cache, IndexMap indexMap) {
    if (indexMap == null) return getPrivateValues(cache);
    if (floatValues == null && !instantCompressionEnabled) expand();
    final float[] buffer = get(cache, getSize(indexMap));
    // The map writes only the destinations it reaches, so the others must start as NaN.
    Arrays.fill(buffer, 0, getSize(indexMap), Float.NaN);
    try {
      read(buffer, indexMap);
    } catch (IOException e) {
      Arrays.fill(buffer, 0, getSize(indexMap), Float.NaN);
    }
    return buffer;
  }

  /**
   * Returns an array whose contents the caller will fully overwrite. With instant compression off
   * and no raw array, the compressed form is discarded without decoding and a new zeroed array
   * becomes the raw array. A raw array of the current size is returned itself, so
   * applyPrivateValues later skips its copy; after a size change the scratch buffer is used
   * instead.
   */
  private float[] getPrivateWriteBuffer(ThreadLocalCache<float[]> cache) {
    if (floatValues == null && !instantCompressionEnabled) { // NO expand!!
      resource = null;
      resourcePos = -1;
      compressedValues = null;
      compressedLength = -1;
      floatValues = new float[size]; // do not recycle buffer nor fill it with missings
    }
    if (floatValues != null && floatValues.length == size) return floatValues;
    final float[] buffer = get(cache);
    assert buffer.length >= size;
    return buffer;
  }

  /**
   * Decodes into a new raw array, or NaN if the read fails, and releases the held compressed
   * bytes. compressedLength and any resource slice are left set.
   */
  private void expand() {
    assert floatValues == null;
    assert compressedLength != -1;
    final float[] floatValues = new float[size];
    try {
      expand(floatValues, false);
    } catch (IOException e) {
      Arrays.fill(floatValues, Float.NaN);
    }
    this.floatValues = floatValues;
    compressedValues = null;
  }

  /**
   * Picks the storage type from the extremes scaled by the resolution. Min 0.5, max 2.0 and
   * resolution 0.5 give the integer range 1 to 4, which is passed with the allowed types to
   * getBestSuitableIntType; offset and missing code then come from the chosen type. A NaN
   * resolution, all-missing data or no fitting type gives FLOAT. Held bytes and the resource are
   * cleared because they no longer match the new encoding.
   */
  private void updateAutomaticNumberType() {
    compressedValues = null;
    resource = null;
    resourcePos = -1;
    if (Float.isNaN(valueResolution) || Float.isNaN(minValue)) {
      numberType = NumberType.FLOAT;
      valueOffset = Float.NaN;
      missingValue = Integer.MIN_VALUE;
    } else {
      final long minIntValue = (long) Math.floor(minValue / valueResolution);
      final long maxIntValue = (long) Math.ceil(maxValue / valueResolution);
      numberType = NumberType.getBestSuitableIntType(allowedIntNumberTypes, minIntValue, maxIntValue);
      if (numberType == null) {
        numberType = NumberType.FLOAT;
        valueOffset = Float.NaN;
        missingValue = Integer.MIN_VALUE;
      } else {
        valueOffset = numberType.requiredOffset(minIntValue, maxIntValue) * valueResolution;
        missingValue = (int) numberType.getDefaultMissingValue();
      }
    }
  }

  /**
   * Callers set size and extremes first, because the chosen number type depends on them. With
   * instant compression the values are encoded into fresh bytes. Otherwise they are copied into
   * the raw array, which is reallocated only when its length differs from size.
   */
  private void applyPrivateValues(float[] values) {
    assert values != null;
    updateAutomaticNumberType();
    if (instantCompressionEnabled) {
      compressedValues = compress(values);
      compressedLength = compressedValues.length;
      resource = null;
      resourcePos = -1;
      floatValues = null;
    } else {
      // Delay compression
      compressedValues = null;
      compressedLength = -1;
      resource = null;
      resourcePos = -1;
      // The array may be this grid's own raw array, as handed out by getPrivateValues or
      // getPrivateWriteBuffer.
      if (floatValues == values) return;
      if (floatValues == null || floatValues.length != size) floatValues = new float[size];
      FloatArrayUtils.arraycopy(values, 0, floatValues, 0, size);
    }
  }

  /**
   * Scans only the first size entries, ignoring longer buffer tails, and rewrites infinities as
   * NaN in place, so the caller's array changes. For example {1, NaN, +Inf, 3} becomes {1, NaN,
   * NaN, 3} with min 1, max 3 and SOME_MISSINGS. An all-NaN or empty range keeps the start
   * sentinels, which turn into NaN and ONLY_MISSINGS.
   */
  private void calculateMinMaxMissingValues(float[] values) {
    float minValue = Float.POSITIVE_INFINITY;
    float maxValue = Float.NEGATIVE_INFINITY;
    boolean containsNaN = false;
    for (int i = 0, n = size; i < n; i++) {
      float v = values[i];
      if (Float.isInfinite(v)) {
        values[i] = v = Float.NaN;
      }
      // v != v is true only for NaN.
      containsNaN |= v != v;
      if (v < minValue) minValue = v;
      if (v > maxValue) maxValue = v;
    }
    if (minValue == Float.POSITIVE_INFINITY) minValue = Float.NaN;
    if (maxValue == Float.NEGATIVE_INFINITY) maxValue = Float.NaN;
    this.minValue = minValue;
    this.maxValue = maxValue;
    if (Float.isNaN(minValue)) {
      missingsStatus = ONLY_MISSINGS;
    } else if (containsNaN) {
      missingsStatus = SOME_MISSINGS;
    } else {
      missingsStatus = NO_MISSINGS;
    }
  }

  public boolean isInstantCompressionEnabled() {
    return instantCompressionEnabled;
  }

  /**
   * Turning it on compresses a pending raw array at once. Turning it off keeps compressed data
   * until the next access expands it.
   */
  public void setInstantCompressionEnabled(boolean instantCompressionEnabled) {
    acquireSemaphore();
    this.instantCompressionEnabled = instantCompressionEnabled;
    if (instantCompressionEnabled && compressedLength == -1 && floatValues != null) compress();
  }

  @Override
  public String toString() {
    acquireSemaphore();
    return minValue + " .. " + maxValue + ':' + numberType + ':' + valueResolution;
  }

  @Override
  public boolean equals(Object o) {
    // Requires the exact class, then hands over to the typed overload.
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (o.getClass() != Floats.class) {
      return false;
    }

    final Floats floats = (Floats) o;
    return equals(floats);
  }

  /**
   * If both grids are compressed, they must share the number type and, for integer types,
   * resolution and offset; then the compressed slices are compared byte for byte, so the result
   * follows the encoded bytes. If both are raw, values must lie within valueResolution of each
   * other. In the mixed case both grids are decoded into separate per-thread caches and compared
   * the same way.
   */
  public boolean equals(Floats o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    acquireSemaphore();
    o.acquireSemaphore();

    if (size != o.size) return false;
    if (floatValues == null && o.floatValues == null) {
      if (numberType != o.numberType) return false;
      if (numberType.isInteger()) {
        if (!MathUtils.equals(valueResolution, o.valueResolution, Float.NaN)) return false;
        if (!MathUtils.equals(valueOffset, o.valueOffset, Float.NaN)) return false;
      }
      byte[] aBytes;
      final int aPos;
      if (resource == null) {
        aBytes = compressedValues;
        aPos = 0;
      } else {
        try {
          aBytes = resource.getBytes();
        } catch (IOException e) {
          aBytes = null; // nothing is definitely not equal to something
        }
        aPos = resourcePos;
      }
      byte[] bBytes;
      final int bPos;
      if (o.resource == null) {
        bPos = 0;
        bBytes = o.compressedValues;
      } else {
        try {
          bBytes = o.resource.getBytes();
        } catch (IOException e) {
          bBytes = null; // nothing is definitely not equal to something
        }
        bPos = o.resourcePos;
      }
      return ByteArrayUtils.equals(aBytes, aPos, compressedLength, bBytes, bPos, o.compressedLength);
    } else if (floatValues != null && o.floatValues != null) {
      return FloatArrayUtils.equals(floatValues, 0, size, o.floatValues, 0, o.size, valueResolution);
    }

    final float[] values = getPrivateValues(FLOATS_BUFFER);
    final float[] otherValues = o.getPrivateValues(A_FLOATS_BUFFER);
    return FloatArrayUtils.equals(values, 0, size, otherValues, 0, o.size, valueResolution);
  }

  @Override
  public int hashCode() {
    // Uses size only, which equal grids always share.
    return size;
  }

  /**
   * Compares cell by cell, within this grid's valueResolution.
   */
  public boolean valuesEquals(float[] values) {
    acquireSemaphore();
    if (values.length != size) return false;
    final float[] privateValues = getPrivateValues(FLOATS_BUFFER);
    for (int i = 0; i < values.length; i++) {
      if (!MathUtils.equals(values[i], privateValues[i], valueResolution))
        return false;
    }
    return true;
  }

  @Override
  public Floats clone() {
    acquireSemaphore();
    Floats res = new Floats(size);
    res.compressedValues = compressedValues;
    res.compressedLength = compressedLength;
    res.resizable = resizable;
    res.mask = mask;
    res.resource = resource;
    res.resourcePos = resourcePos;
    res.floatValues = floatValues == null ? null : floatValues.clone();
    res.instantCompressionEnabled = instantCompressionEnabled;
    res.minValue = minValue;
    res.maxValue = maxValue;
    res.missingsStatus = missingsStatus;
    res.numberType = numberType;
    res.allowedIntNumberTypes = allowedIntNumberTypes;
    res.valueResolution = valueResolution;
    res.valueOffset = valueOffset;
    res.missingValue = missingValue;
    return res;
  }

  /**
   * Counts only the compressed bytes, not the header that marshall writes. A raw-only grid is
   * compressed into scratch space to measure it, and a grid without data gives 0.
   */
  public long getMarshalledSize() {
    acquireSemaphore();
    if (compressedLength != -1) {
      return compressedLength;
    }
    if (floatValues != null) {
      return compress(floatValues, getBuffer(COMPRESSED_BUFFER, getMaxCompressedSize()));
    }
    return 0;
  }

  public void put(float a) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    // Skips re-encoding when the grid is already that constant without missings; a NaN never
    // compares equal, so the next check covers all-missing data.
    if (a == minValue && a == maxValue && missingsStatus == NO_MISSINGS) {
      return;
    }
    if (Float.isNaN(a) && missingsStatus == ONLY_MISSINGS) {
      return;
    }
    // Reuses the raw array when present, else the per-thread buffer, which may be longer than
    // size; the whole array is filled.
    float[] values = this.floatValues;
    if (values == null) values = get(FLOATS_BUFFER);
    Arrays.fill(values, a);
    this.minValue = a;
    this.maxValue = a;
    this.missingsStatus = Float.isNaN(a) ? ONLY_MISSINGS : NO_MISSINGS;
    applyPrivateValues(values);
  }

  /**
   * Size becomes the map's destination count, or the source's size when there is no map. The
   * source is read into FLOATS_BUFFER before size changes.
   */
  public void put(Floats a, IndexMap aIndexMap) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    if (this == a && aIndexMap == null) return; // that's fine
    final int newSize = a.getSize(aIndexMap);
    if (!resizable && newSize != size) throw new IllegalStateException("!resizable && newSize != size");
    final float[] values = a.getPrivateValues(FLOATS_BUFFER, aIndexMap);
    size = newSize;
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values); // copy is required because buffer may get reused
  }

  /**
   * Applies the function cell by cell to a's values, read through the map into A_FLOATS_BUFFER,
   * and writes the results into this grid's write buffer.
   */
  public void put(OneArgFloatMathFunction mathFunction, Floats a, IndexMap aIndexMap) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    final int newSize = a.getSize(aIndexMap);
    if (!resizable && newSize != size) throw new IllegalStateException("!resizable && newSize != size");
    size = newSize;
    final float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
    final float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
    mathFunction.run(values, 0, size, aValues, 0, size);
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values); // copy is required because buffer may get reused
  }

  /**
   * Weighted sum in double precision: weights 0.25 and 0.75 on 4 and 8 give 7. Both operands must
   * already match size, because this method never resizes.
   */
  public void put(double aWeight, Floats a, IndexMap aIndexMap, double bWeight, Floats b, IndexMap bIndexMap) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    if (a.getSize(aIndexMap) != size) throw new IllegalArgumentException("a.getSize(aIndexMap) != size");
    if (b.getSize(bIndexMap) != size) throw new IllegalArgumentException("b.getSize(bIndexMap) != size");
    final float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
    final float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
    final float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);
    for (int i = 0, n = size; i < n; i++) {
      values[i] = (float) (aWeight * aValues[i] + bWeight * bValues[i]);
    }
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values);
  }

  public void put(TwoArgFloatMathFunction mathFunction, Floats a, IndexMap aIndexMap, float b) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    // When a is compressed with an integer type, shares this grid's mask, needs no map, and b is a
    // real number that the function adds or multiplies, the result reuses a's compressed bytes and
    // only rewrites offset, resolution and extremes. For example, offset 10, resolution 0.5 and
    // range 10..20 times 2 become offset 20, resolution 1 and range 20..40. A negative factor
    // swaps the ends, hence min and max of both.
    if (a.mask == this.mask && aIndexMap == null && a.compressedLength != -1 && a.numberType.isInteger() && !Float.isNaN(b)) {
      if (mathFunction.bIsIncrementer() || mathFunction.bIsMultiplier()) {
        assert !Float.isNaN(a.minValue);
        assert !Float.isNaN(a.maxValue);
        float value1 = mathFunction.run(a.minValue, b);
        float value2 = mathFunction.run(a.maxValue, b);
        minValue = Math.min(value1, value2);
        maxValue = Math.max(value1, value2);
        valueOffset = mathFunction.run(a.valueOffset, b);
        valueResolution = mathFunction.bIsMultiplier() ? mathFunction.run(a.valueResolution, b) : a.valueResolution;
        numberType = a.numberType;
        missingValue = a.missingValue;
        missingsStatus = a.missingsStatus;
        floatValues = null;
        compressedValues = a.compressedValues;
        compressedLength = a.compressedLength;
        resource = a.resource;
        resourcePos = a.resourcePos;
        return;
      }
    }
    // In the general case the values are decoded, combined and re-encoded, and a must map onto
    // exactly this grid's current size.
    final int size = this.size;
    if (size != a.getSize(aIndexMap)) {
      throw new IllegalArgumentException("size != a.getSize(aIndexMap)");
    }
    float[] values = getPrivateValues(FLOATS_BUFFER);
    final float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
    mathFunction.run(values, 0, size, aValues, 0, size, b);
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values); // copy is required because buffer may get reused
  }

  public void put(TwoArgFloatMathFunction mathFunction, float a, Floats b, IndexMap bIndexMap) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    // Same as the method above with the scalar as the first operand, so the fast path checks the
    // a-side incrementer and multiplier flags.
    if (b.mask == this.mask && bIndexMap == null && b.compressedLength != -1 && b.numberType.isInteger() && !Float.isNaN(a)) {
      if (mathFunction.aIsIncrementer() || mathFunction.aIsMultiplier()) {
        assert !Float.isNaN(b.minValue);
        assert !Float.isNaN(b.maxValue);
        float value1 = mathFunction.run(a, b.minValue);
        float value2 = mathFunction.run(a, b.maxValue);
        minValue = Math.min(value1, value2);
        maxValue = Math.max(value1, value2);
        valueOffset = mathFunction.run(a, b.valueOffset);
        valueResolution = mathFunction.aIsMultiplier() ? mathFunction.run(a, b.valueResolution) : b.valueResolution;
        numberType = b.numberType;
        missingValue = b.missingValue;
        missingsStatus = b.missingsStatus;
        floatValues = null;
        compressedValues = b.compressedValues;
        compressedLength = b.compressedLength;
        resource = b.resource;
        resourcePos = b.resourcePos;
        return;
      }
    }
    final int newSize = b.getSize(bIndexMap);
    if (!resizable && newSize != size) throw new IllegalStateException("!resizable && newSize != size");
    size = newSize;
    final float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
    final float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);
    mathFunction.run(values, 0, size, a, bValues, 0, size);
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values); // copy is required because buffer may get reused
  }

  /**
   * Both operands are read into their own caches before the write buffer is taken, and both must
   * map to the same size.
   */
  public void put(TwoArgFloatMathFunction mathFunction, Floats a, IndexMap aIndexMap, Floats b, IndexMap bIndexMap) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    final int newSize = a.getSize(aIndexMap);
    if (newSize != b.getSize(bIndexMap)) {
      throw new IllegalArgumentException("a.getSize(aIndexMap) != b.getSize(bIndexMap)");
    }
    if (!resizable && newSize != size) throw new IllegalStateException("!resizable && newSize != size");
    size = newSize;
    final float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
    final float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);
    float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
    mathFunction.run(values, 0, size, aValues, 0, size, bValues, 0, size);
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values); // copy is required because buffer may get reused
  }

  public void read(double[] buffer) {
    acquireSemaphore();
    if (buffer == null) {
      throw new IllegalArgumentException("buffer == null");
    }
    if (buffer.length != size) {
      throw new IllegalArgumentException("buffer.length != geometry.size()");
    }
    if (frozen) throw new IllegalStateException("frozen");

    final float[] values = getPrivateValues(FLOATS_BUFFER);
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = values[i];
    }
  }

  /**
   * Adds each value, NaN included, so a missing cell makes that sum NaN.
   */
  public void readAndIncrementBuffer(double[] buffer) {
    acquireSemaphore();
    if (buffer == null) {
      throw new IllegalArgumentException("buffer == null");
    }
    if (buffer.length != size) {
      throw new IllegalArgumentException("buffer.length != geometry.size()");
    }
    if (frozen) throw new IllegalStateException("frozen");

    final float[] values = getPrivateValues(FLOATS_BUFFER);
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] += values[i];
    }
  }

  public void readAndDecrementBuffer(double[] buffer) {
    acquireSemaphore();
    if (buffer == null) {
      throw new IllegalArgumentException("buffer == null");
    }
    if (buffer.length != size) {
      throw new IllegalArgumentException("buffer.length != geometry.size()");
    }
    if (frozen) throw new IllegalStateException("frozen");
    final float[] values = getPrivateValues(FLOATS_BUFFER);
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] -= values[i];
    }
  }

  /**
   * Adds only non-missing values and counts them per cell; value == value is false only for NaN.
   * The counter array must hold at least size entries.
   */
  public void readAndIncrementBuffers(double[] buffer, int[] nonMissingValueCountBuffer) {
    acquireSemaphore();
    if (buffer == null) {
      throw new IllegalArgumentException("buffer == null");
    }
    if (buffer.length != size) {
      throw new IllegalArgumentException("buffer.length != geometry.size()");
    }
    final float[] values = getPrivateValues(FLOATS_BUFFER);
    for (int i = 0; i < buffer.length; i++) {
      final float value = values[i];
      if (value == value) {
        buffer[i] += value;
        nonMissingValueCountBuffer[i]++;
      }
    }
  }

  /**
   * Reverses readAndIncrementBuffers: subtracts non-missing values and decrements their counts.
   */
  public void readAndDecrementBuffers(double[] buffer, int[] nonMissingValueCountBuffer) {
    acquireSemaphore();
    if (buffer == null) {
      throw new IllegalArgumentException("buffer == null");
    }
    if (buffer.length != size) {
      throw new IllegalArgumentException("buffer.length != geometry.size()");
    }
    final float[] values = getPrivateValues(FLOATS_BUFFER);
    for (int i = 0; i < buffer.length; i++) {
      final float value = values[i];
      if (value == value) {
        buffer[i] -= value;
        nonMissingValueCountBuffer[i]--;
      }
    }
  }

  /**
   * The function's result on a goes into C_FLOATS_BUFFER, a cache separate from the operands, and
   * is then added to this grid's values, which may be the raw array itself.
   */
  public void increment(OneArgFloatMathFunction mathFunction, Floats a, IndexMap aIndexMap) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    float[] values = getPrivateValues(FLOATS_BUFFER);
    final float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
    final float[] cFloats = get(C_FLOATS_BUFFER);
    mathFunction.run(cFloats, 0, size, aValues, 0, size);
    for (int i = 0, n = size; i < n; i++) {
      values[i] += cFloats[i];
    }
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values);
  }

  public void increment(TwoArgFloatMathFunction mathFunction, Floats a, IndexMap aIndexMap, float b) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    float[] values = getPrivateValues(FLOATS_BUFFER);
    final float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
    final float[] cFloats = get(C_FLOATS_BUFFER);
    mathFunction.run(cFloats, 0, size, aValues, 0, size, b);
    for (int i = 0; i < size; i++) {
      values[i] += cFloats[i];
    }
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values);
  }

  public void increment(TwoArgFloatMathFunction mathFunction, float a, Floats b, IndexMap bIndexMap) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    float[] values = getPrivateValues(FLOATS_BUFFER);
    final float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);
    final float[] cFloats = get(C_FLOATS_BUFFER);
    mathFunction.run(cFloats, 0, size, a, bValues, 0, size);
    for (int i = 0; i < size; i++) {
      values[i] += cFloats[i];
    }
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values);
  }

  /**
   * Two-operand form of the same accumulation, with a, b and the intermediate result each in its
   * own per-thread cache.
   */
  public void increment(TwoArgFloatMathFunction mathFunction, Floats a, IndexMap aIndexMap, Floats b, IndexMap bIndexMap) {
    acquireSemaphore();
    if (frozen) throw new IllegalStateException("frozen");
    float[] values = getPrivateValues(FLOATS_BUFFER);
    final float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
    final float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);
    final float[] cFloats = get(C_FLOATS_BUFFER);
    mathFunction.run(cFloats, 0, size, aValues, 0, size, bValues, 0, size);
    for (int i = 0, n = size; i < n; i++) {
      values[i] += cFloats[i];
    }
    calculateMinMaxMissingValues(values);
    applyPrivateValues(values);
  }

  /**
   * MIN and MAX come from the cached extremes without decoding. Any other function runs over all
   * size values.
   */
  public float getStatisticValue(StatisticFunction statisticFunction) {
    acquireSemaphore();
    if (statisticFunction == StatisticFunctions.MIN) return minValue;
    if (statisticFunction == StatisticFunctions.MAX) return maxValue;
    final float[] values = getPrivateValues(FLOATS_BUFFER);
    final ArraySegmentIterator segmentIterator = ArraySegmentIteratorUtils.createSingleSegmentIterator(0, size);
    return statisticFunction.calc(values, segmentIterator);
  }

  public float getValueOffset() {
    acquireSemaphore();
    return valueOffset;
  }

  public int getMissingValue() {
    acquireSemaphore();
    return missingValue;
  }

  public float getValueResolution() {
    acquireSemaphore();
    // Math.abs removes the sign that a negative multiplier gives in put's fast path.
    return Math.abs(valueResolution);
  }

  public float getCompressionRatio() {
    acquireSemaphore();
    // Compressed bytes per 4 bytes of raw float: 1000 bytes for 1000 cells give 0.25.
    return getMarshalledSize() / (float) (size * 4);
  }

  public NumberType getNumberType() {
    acquireSemaphore();
    return numberType;
  }

  public boolean isCompletelyMissing() {
    acquireSemaphore();
    return Float.isNaN(minValue);
  }

  public boolean isEmpty() {
    // Doesn't wait for background compression, so a pending job counts as data.
    return floatValues == null && compressedLength == -1 && semaphore == null;
  }

  /**
   * Builds a grid sized by the map's largest destination index plus one and fills it from this
   * one. The map may only read existing cells.
   */
  public Floats create(IndexMap indexMap) {
    acquireSemaphore();
    if (indexMap == null) {
      throw new IllegalArgumentException("indexMap == null");
    }
    if (indexMap.getMaxSrcIndex() >= size) {
      throw new IllegalArgumentException("indexMap.getMaxSrcIndex() >= size " + (indexMap.getMaxSrcIndex()) + " >= " + (size));
    }
    final Floats res = new Floats(indexMap.getMaxDstIndex() + 1);
    res.put(this, indexMap);
    return res;
  }

  /**
   * Sets every cell to the value without decoding the old data. A NaN value makes the grid all
   * missing.
   */
  public void fill(float value) {
    acquireSemaphore();
    if (frozen) {
      throw new IllegalStateException("frozen");
    }
    final float[] buffer = getPrivateWriteBuffer(FLOATS_BUFFER);
    Arrays.fill(buffer, value);
    minValue = value;
    maxValue = value;
    missingsStatus = value == value ? NO_MISSINGS : ONLY_MISSINGS;
    applyPrivateValues(buffer);
  }

  /**
   * Reads what marshall(out, true) writes. Without a resource, the compressed bytes are read into
   * a new array. With one, only the length is read from in, and the value returned by
   * filePointer.move(compressedLength) becomes the slice start in the resource.
   */
  public static Floats unmarshal(final DataInput in, final FilePointer filePointer, ByteArrayResource resource) throws IOException {
    final float minValue = in.readFloat();
    final float maxValue = in.readFloat();
    final int missingsStatus = in.readByte();
    // A NaN in only one extreme cannot come from data written by marshall.
    if (Float.isNaN(minValue) ^ Float.isNaN(maxValue)) {
      throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");
    }
    final int numberTypeIntId = in.readByte();
    final NumberType numberType = NumberType.getByIntId(numberTypeIntId);
    if (numberType == null) {
      throw new IOException("Unknown number type " + numberTypeIntId);
    }
    final int missingValue;
    final float valueResolution;
    final float valueOffset;
    if (numberType.isInteger()) {
      missingValue = in.readInt();
      valueResolution = in.readFloat();
      valueOffset = in.readFloat();
    } else {
      missingValue = Integer.MIN_VALUE;
      valueResolution = Float.NaN;
      valueOffset = Float.NaN;
    }

    if (resource == null) {
      final byte[] compressedBytes = unmarshalCompressedBytes(in);
      return new Floats(compressedBytes, minValue, maxValue,
          missingsStatus, numberType, valueResolution, valueOffset, missingValue);
    } else {
      final int compressedLength = in.readInt();
      if (compressedLength < 0) {
        throw new IOException("Negative compressed length " + compressedLength);
      }
      final int resourcePos = (int) filePointer.move(compressedLength);
      return new Floats(resource, resourcePos, compressedLength, minValue, maxValue, missingsStatus,
          numberType, valueResolution, valueOffset, missingValue);
    }
  }

  private static byte[] unmarshalCompressedBytes(DataInput in) throws IOException {
    final int bufferSize = in.readInt();
    if (bufferSize < 0) {
      throw new IOException("Negative compressed length " + bufferSize);
    }
    // grow the buffer while reading so a truncated stream fails before a large allocation
    byte[] res = new byte[Math.min(bufferSize, 1 << 16)];
    // For 200000 bytes: reads 65536, grows to 131072 and reads 65536 more, then grows to 200000
    // and reads the last 68928.
    int pos = 0;
    while (pos < bufferSize) {
      if (pos == res.length) {
        res = Arrays.copyOf(res, (int) Math.min(bufferSize, res.length * 2L));
      }
      final int n = res.length - pos;
      in.readFully(res, pos, n);
      pos += n;
    }
    return res;
  }

  @Override
  public long getMemorySize() {
    // Counts the raw and held compressed arrays; resource bytes are not included.
    long res = SHALLOW_MEMORY_SIZE;
    res += MemorySizeUtils.sizeOf(floatValues);
    res += MemorySizeUtils.sizeOf(compressedValues);
    return res;
  }

  /**
   * True when the resource's bytes are not in memory yet, signalled by the non-blocking getter
   * returning the empty-array sentinel.
   */
  public boolean isLoadRequired() {
    acquireSemaphore();
    final ByteArrayResource resource = this.resource;
    if (resource == null) {
      return false;
    }
    return resource.getBytesNonBlocking() == ByteArrayUtils.EMPTY_ARRAY;
  }

  /**
   * Forces the resource to load through the blocking getter and discards the result.
   */
  public void load() throws IOException {
    acquireSemaphore();
    final ByteArrayResource resource = this.resource;
    if (resource == null) return;
    resource.getBytes();
  }

  /**
   * Doesn't wait for background compression; putValues sets size before the job starts.
   */
  public int size() {
    return size;
  }

  /**
   * With a mask, sizes follow the packed count: 300 stored cells of a 2-byte type give 600
   * uncompressed bytes.
   */
  private int getMaxCompressedSize() {
    if (mask == null) return CompressUtils.getMaxCompressedSize(size, numberType);
    else return CompressUtils.getMaxCompressedSize(mask.size(), numberType);
  }

  private int getUncompressedByteSize() {
    if (mask == null) return size * numberType.getSize();
    else return mask.size() * numberType.getSize();
  }

  /**
   * Per-thread array of at least size floats.
   */
  private float[] get(ThreadLocalCache<float[]> buffer) {
    return get(buffer, size);
  }

  /**
   * Reuses the cached array when it is long enough. Otherwise it replaces it with a new array of
   * exactly the requested size, registered with its memory size. The result may be longer than
   * requested.
   */
  private static float[] get(ThreadLocalCache<float[]> buffer, int size) {
    float[] res = buffer.get();
    if (res != null && res.length >= size) return res;
    res = new float[size];
    buffer.set(res, MemorySizeUtils.sizeOf(res));
    return res;
  }

  private static byte[] getBuffer(ThreadLocalCache<byte[]> buffer, int size) {
    byte[] res = buffer.get();
    if (res != null && res.length >= size) return res;
    res = new byte[size];
    buffer.set(res, MemorySizeUtils.sizeOf(res));
    return res;
  }

  /**
   * Number of cells a map produces: its largest destination index plus one, or this grid's size
   * when there is no map.
   */
  private int getSize(IndexMap indexMap) {
    if (indexMap == null) return size;
    return indexMap.getMaxDstIndex() + 1;
  }

  /**
   * Waits once for a pending background compression, then clears the field so later calls skip the
   * wait; the permit is handed back, so another thread waiting at the same time, for example one
   * comparing this grid in equals, gets through too.
   */
  private void acquireSemaphore() {
    Semaphore semaphore = this.semaphore;
    if (semaphore == null) return;
    semaphore.acquireUninterruptibly();
    semaphore.release();
    synchronized (this) {
      this.semaphore = null;
    }
  }
}

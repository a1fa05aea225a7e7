/*
 * Packs int, float and double arrays into a self-describing byte layout and unpacks them again. A
 * numeric array is first turned into bytes: either its raw float or double bytes, or integers of a
 * type picked by NumberType.getBestSuitableIntType, stored with an offset and, for reals, a
 * resolution. The byte array is then run-length coded plane by plane: byte index 0 of every
 * element, then byte index 1, and so on, with each plane ended by a 0 counter. When that coding
 * would not fit in srcLen + 2 bytes, the bytes are stored raw instead. Readers parse fields in the
 * order they were written: number type id, offset and resolution, flag, size, element size, data.
 * The validate methods walk the same path without producing values, and no state is kept between
 * calls.
 */
package nl.ixvodex.util;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * Holds only static methods. The byte-block layout written by compress(byte[]...) is the one read
 * by every expand, validate and getUncompressedSize method.
 */
public final class CompressUtils {

    private CompressUtils() {
    }

    /**
     * Reads only the header of a byte block and returns the byte count it expands to. For
     * compressed blocks that count is the stored four-byte size. For raw blocks it is srcLen minus
     * the flag and element-size bytes, so a raw block of srcLen 10 expands to 8 bytes. The data
     * itself is not read.
     */
    public static int getUncompressedSize(byte[] src, int srcOff, int srcLen) throws DataFormatException {

        //check args
        if (src == null) throw new IllegalArgumentException("src == null");
        if (srcOff < 0) throw new IllegalArgumentException("srcOff < 0:" + srcOff);
        if (srcLen < 0) throw new IllegalArgumentException("srcLen " + srcLen + " < 0");
        if (srcOff + srcLen > src.length) throw new IllegalArgumentException("srcOff + srcLen > src.length:" + srcOff + " +" + srcLen + " > " + src.length);

        int srcPos = srcOff;

        //get compressed
        byte compressedByte = src[srcPos++];
        // Any flag value other than 0 or 1 means src does not start a block.
        if (compressedByte != 0 && compressedByte != 1) throw new DataFormatException("compressedByte != 0 && compressedByte != 1:" + compressedByte);
        boolean compressed = compressedByte == 1;

        //get uncompressed size
        int uncompressedSize;
        if (compressed) {
            // Six is the smallest header for a compressed block: flag, four size bytes and the
            // element-size byte. The planes after the header are checked later, by expand.
            if (srcLen < 6) throw new DataFormatException("srcLen can not be smaller than  6 for compressed bytes");    //1 + 4 + 1
            uncompressedSize = BinaryUtils.getInt(src, srcPos);
            srcPos += NumberType.INT32_SIZE;
        } else {
            if (srcLen < 2) throw new DataFormatException("srcLen can not be smaller than 2 for uncompressed bytes");  //1 + 1
            // Raw layout is flag, element size, then the bytes unchanged, so two bytes of overhead
            // are subtracted.
            uncompressedSize = srcLen - 1 - 1;
        }

        //check element size
        int elementSize = src[srcPos];
        // The range 1..8 matches what compress accepts. srcPos is not advanced here because only
        // the size is returned.
        if (elementSize < 1) throw new DataFormatException("elementSize < 1");
        if (elementSize > 8) throw new DataFormatException("elementSize > 8");

        return uncompressedSize;
    }

    public static int getMaxCompressedSize(int srcLen, NumberType numberType) {
        // Here srcLen counts elements, not bytes. It is converted to bytes before the byte-level
        // bound is taken, so 100 elements of size 4 give 400 bytes and a bound of 402.
        return getMaxCompressedSize(srcLen * numberType.getSize(), numberType.getSize());
    }

    public static int getMaxCompressedSize(int srcLen, int elementSize) {
        // srcLen is a byte count and must hold whole elements, the same rule compress enforces.
        if ((srcLen % elementSize) != 0) throw new IllegalArgumentException("byteLength % elementSize != 0 :" + srcLen + " % " + elementSize);
        if (srcLen < 0) throw new IllegalArgumentException("srcLen < 0");

        //compressed flag + element size, data stored uncompressed when compression does not fit
        return srcLen + 2;
    }

    /*
        1 - compressed flag
        4 - uncompressed size (only when compressed)
        1 - element size
        .. - compressed or raw values
    */
    //srcLen, dstLen in bytes
    //after return (srcOff + srcLen) == srcPos
    public static int expand(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen) throws DataFormatException {

        //check srcOff
        if (src == null) throw new IllegalArgumentException("src == null");
        if (srcOff < 0) throw new IllegalArgumentException("srcOff " + srcOff + " < 0");
        if (srcLen < 0) throw new IllegalArgumentException("srcLen " + srcLen + " < 0");
        if (srcOff + srcLen > src.length) throw new IllegalArgumentException("srcOff " + srcOff + " + srcLen " + srcLen + " > src.length " + src.length);

        //check dstoff
        if (dst == null) throw new IllegalArgumentException("dst == null");
        if (dstOff < 0) throw new IllegalArgumentException("dstOff " + dstOff + "< 0");
        if (dstLen < 0) throw new IllegalArgumentException("dstLen " + dstLen + "< 0");
        if (dstOff + dstLen > dst.length) throw new IllegalArgumentException("dstOff " + dstOff + " + dstLen " + dstLen + " > dst.length " + dst.length);

        // Parses the header in the same order as getUncompressedSize. It then checks that dst can
        // take the whole expanded block before writing anything, so a too-small dst fails with no
        // partial output.
        int srcPos = srcOff;

        //get compressed
        byte compressedByte = src[srcPos++];
        if (compressedByte != 0 && compressedByte != 1) throw new DataFormatException("compressedByte != 0 && compressedByte != 1:" + compressedByte);
        boolean compressed = compressedByte == 1;

        //get uncompressed size
        int uncompressedSize;
        if (compressed) {
            if (srcLen < 6) throw new DataFormatException("srcLen can not be smaller than  6 for compressed bytes");    //1 + 4 + 1
            uncompressedSize = BinaryUtils.getInt(src, srcPos);
            srcPos += NumberType.INT32_SIZE;
        } else {
            if (srcLen < 2) throw new DataFormatException("srcLen can not be smaller than 2 for uncompressed bytes");  //1 + 1
            uncompressedSize = srcLen - 1 - 1;
        }

        //check element size
        int elementSize = src[srcPos++];
        if (elementSize < 1) throw new DataFormatException("elementSize < 1");
        if (elementSize > 8) throw new DataFormatException("elementSize > 8");

        //check space in dst
        if (uncompressedSize > dstLen) throw new DataFormatException("getUncompressedSize(src, srcOff, srcLen) >  dstLen:" + uncompressedSize + " > " + dstLen);

        //copy src to dst
        if (!compressed) {
            // Raw data starts two bytes after srcOff, past the flag and element-size bytes, and is
            // copied unchanged.
            ByteArrayUtils.arraycopy(src, srcOff + 2, dst, dstOff, uncompressedSize);
            return uncompressedSize;
        }

        //expand
        for (int i = 0; i < elementSize; i++) {
            // Planes are stored back to back in byteIndex order. Each call starts where the
            // previous plane's 0 terminator ended. The length passed is what is left of the block,
            // so every plane is bounds-checked against the block end rather than the array end.
            srcPos = expand(src, srcPos, srcLen - (srcPos - srcOff), dst, dstOff, dstLen, elementSize, i);
        }

        //check srcPos
        if (srcOff + srcLen != srcPos) throw new DataFormatException("(srcOff + srcLen) != srcPos:" + srcOff + " + " + srcLen + " + " + " != " + srcPos);

        // Returns the size from the header, which is the number of bytes the caller should read
        // from dst.
        return uncompressedSize;
    }

    //dstLen contains only the selected elements
    //elements.length != 0
    //elements are in ascending order
    //elements can contain same element more than once
    //elements[i] < elementCount
    public static void expand(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen, int[] elementSelection) throws DataFormatException {

        //check dstoff, caller created dst with valid size
        if (dstOff + dstLen > dst.length) throw new IllegalArgumentException("dstOff + dstLen > dst.length:" + dstOff + " + " + dstLen + " > " + dst.length);

        //get uncompressedSize
        int uncompressedSize = getUncompressedSize(src, srcOff, srcLen);
        // getUncompressedSize has already checked the arguments and the header. The header is read
        // a second time here only to move srcPos past it.
        int srcPos = srcOff;

        //get compressed
        boolean compressed = src[srcPos++] == 1;

        //skip uncompressed size
        if (compressed) srcPos += NumberType.INT32_SIZE;

        //check element size, already checked by getUncompressedSize
        int elementSize = src[srcPos++];
        if (elementSize < 1) throw new DataFormatException("elementSize < 1");
        if (elementSize > 8) throw new DataFormatException("elementSize > 8");

        //elements from selector
        int elementCount = uncompressedSize / elementSize;
        // The element count comes from the header size. For example, 40 bytes with element size 4
        // give 10 elements, so valid selections are 0 to 9.
        checkSelectedElements(elementSelection, elementCount);

        //check if elements fit in dst
        if (elementSelection.length * elementSize > dstLen) throw new DataFormatException("elements.length * elementSize >  dstLen " + elementSize * elementSelection.length + " > " + dstLen);
        if (elementSelection.length == 0) return;

        //copy src to dst
        if (!compressed) {
            int dstPos = dstOff;    //already checked if enough space
            for (int index : elementSelection) {
                // Element index times element size plus the two header bytes locates a raw
                // element. Index 3 with element size 4 and srcOff 0 starts at byte 14.
                int pos = index * elementSize + srcOff + 2;  //src offset with 0 compressed byte
                ByteArrayUtils.arraycopy(src, pos, dst, dstPos, elementSize);
                dstPos += elementSize;
            }
            return;
        }

        //expand
        for (int i = 0; i < elementSize; i++) {
            // Each plane writes byte i of the k-th selected element at dstOff + i + k *
            // elementSize. This leaves dst holding only the selected elements, packed in selection
            // order, with duplicates repeated.
            srcPos = expand(src, srcPos, srcLen - (srcPos - srcOff), dst, dstOff, dstLen, elementSize, i, elementSelection);
        }

        //check srcPos
        if (srcOff + srcLen != srcPos) throw new DataFormatException("(srcOff + srcLen) != srcPos:" + srcOff + " + " + srcLen + " != " + srcPos);
    }

    /**
     * Checks a block by decoding only its last element. Skipping the earlier elements still
     * requires walking every counter of every plane, so each group and terminator is checked
     * without a buffer the size of the data. Raw blocks get only the header checks done by
     * getUncompressedSize.
     */
    public static void validate(byte[] src, int srcOff, int srcLen) throws DataFormatException {
        //get uncompressedSize
        int uncompressedSize = getUncompressedSize(src, srcOff, srcLen);
        int srcPos = srcOff;

        //get compressed
        boolean compressed = src[srcPos++] == 1;

        //skip uncompressed size
        if (compressed) srcPos += NumberType.INT32_SIZE;

        //check element size
        int elementSize = src[srcPos++];
        if (elementSize < 1) throw new DataFormatException("elementSize < 1");
        if (elementSize > 8) throw new DataFormatException("elementSize > 8");

        //last element
        int elementCount = uncompressedSize / elementSize;
        // Selecting the last element forces each plane decoder to read through all groups before
        // it reaches that element.
        int[] elementSelection = {elementCount - 1};

        //min dstLen for last element
        byte[] dst = new byte[elementSize];

        //only compressed data needs decoding to validate
        if (compressed) {

            //expand
            for (int i = 0; i < elementSize; i++) {
                // A buffer of one element is enough, since the selection holds exactly one index.
                srcPos = expand(src, srcPos, srcLen - (srcPos - srcOff), dst, 0, elementSize, elementSize, i, elementSelection);
            }

            //check srcPos
            if (srcOff + srcLen != srcPos) throw new DataFormatException("(srcOff + srcLen) != srcPos:" + srcOff + " + " + srcLen + " != " + srcPos);
        }
    }

    /**
     * Selections may repeat an index, because only a strictly smaller value throws. With the order
     * checked, the first and last entries are the smallest and largest, so the bounds are tested
     * only there. For example, {2, 2, 5} passes with 6 elements, while {3, 1} fails at i = 1.
     */
    private static void checkSelectedElements(int[] selectedElements, int elementCount) {
        int lastElement = selectedElements[0];
        if (lastElement < 0) throw new IllegalArgumentException("Index out of bounds, elements[0] < 0, " + lastElement + " < 0");
        for (int i = 1; i < selectedElements.length; i++) {
            int element = selectedElements[i];
            if (element < lastElement) {
                throw new IllegalArgumentException("Ascending order required, selectedElements[" + i + "]  < selectedElements[" + (i - 1) + "], " + element + " < " + lastElement);
            }
            lastElement = element;
        }
        if (lastElement >= elementCount) {
            throw new IllegalArgumentException("Index out of bounds, selectedElements[selectedElements.length - 1] >= elementCount, " + lastElement + " >= " + elementCount);
        }
    }

    // expands the byte at byteIndex of every element, returns the src position after the 0 terminator
    // counter > 0: counter times the next byte, counter < 0: -counter literal bytes, counter == 0: end
    private static int expand(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen, int elementSize, int byteIndex) throws DataFormatException {
        assert srcOff + srcLen <= src.length;
        assert dstOff + dstLen <= dst.length;
        assert byteIndex >= 0;
        assert byteIndex < elementSize;
        assert dstLen % elementSize == 0;
        assert elementSize > 0;
        assert elementSize <= 8;

        // i walks the counters and values in src. j walks dst with a stride of elementSize
        // starting at byteIndex, so this plane fills one byte of each element in turn.
        int i = srcOff;
        int j = dstOff + byteIndex;

        // endSrcPos is the last readable index (inclusive), while endDstPos is one past the last
        // writable index (exclusive).
        final int endSrcPos = srcOff + srcLen - 1;
        final int endDstPos = dstOff + dstLen;

        if (i > endSrcPos) throw new DataFormatException("i > endSrcPos");

        int firstCounter = src[i];

        // A plane never starts with the terminator, because compress always ends each plane with a
        // two-byte literal group. For example, with element size 2 and byteIndex 1, the counters
        // 3, 7, -2, 4, 5, 0 write 7 at indexes 1, 3 and 5, then 4 at 7 and 5 at 9.
        if (firstCounter == 0) throw new DataFormatException("firstCounter == 0");

        byte counter;
        while (true) {

            //out of range
            if (i > endSrcPos) throw new DataFormatException("i > endSrcPos");

            counter = src[i++];

            //repeated value
            if (counter > 0) {
                if (i > endSrcPos) throw new DataFormatException("i > endSrcPos");
                // The last index the repeat would write is j + (counter - 1) * elementSize. With j
                // 1, counter 3 and element size 2, that is 5, so dstLen must be at least 6.
                if (j + (counter - 1) * elementSize >= endDstPos) throw new DataFormatException("repeated values exceed dstLen " + dstLen);
                byte b = src[i++];
                for (int k = 0; k < counter; k++) {
                    dst[j] = b;
                    j += elementSize;
                }
                continue;
            }

            //stop
            if (counter >= 0) {
                // Only a zero counter gets here, since positive counters were handled above. Zero
                // ends the plane.
                break;
            }

            //literal values
            final int n = -counter;
            // The count is widened to int before negating, so a counter byte of -128 yields 128
            // literal values rather than overflowing.
            if (i + n - 1 > endSrcPos) throw new DataFormatException("literal values exceed srcLen " + srcLen);
            if (j + (n - 1) * elementSize >= endDstPos) throw new DataFormatException("literal values exceed dstLen " + dstLen);
            for (int k = 0; k < n; k++) {
                dst[j] = src[i++];
                j += elementSize;
            }
        }

        // The returned index is just past the terminator, where the next plane's first counter
        // sits.
        return i;
    }

    /**
     * Decodes one plane like the method above, but writes only the selected elements, packed at
     * the start of dst. Groups that hold no selected element are skipped without writing; their
     * values are stepped over. Decoding never stops early: the loop always reads up to the
     * terminator, so the returned position is still the end of the plane.
     */
    private static int expand(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen, int elementSize, int byteIndex, int[] selectedElements) throws DataFormatException {
        assert srcOff + srcLen <= src.length;
        assert dstOff + dstLen <= dst.length;
        assert byteIndex >= 0;
        assert byteIndex < elementSize;
        assert dstLen % elementSize == 0;
        assert elementSize > 0;
        assert elementSize <= 8;
        assert selectedElements.length > 0;

        //indexes in src
        int i = srcOff;

        //indexes in dst
        int j = dstOff + byteIndex;

        final int endSrcPos = srcOff + srcLen - 1;

        byte counter;

        if (i > endSrcPos) throw new DataFormatException("i > endSrcPos");

        int firstCounter = src[i];

        if (firstCounter == 0) throw new DataFormatException("firstCounter == 0");

        //selected elements
        int dstElementIndex = selectedElements[0];    //next element to me selected
        // Points at the next unread entry of selectedElements. Entry 0 has already been loaded
        // into dstElementIndex.
        int selectedElementsIndex = 1;                //selection index
        // Counts the elements covered by the groups read so far, which is also the element index
        // of the first value in the next group.
        int srcElementIndex = 0;                      //element of current src pos

        //iterate over counters
        while (true) {

            //out of range, this should not happen
            if (i > endSrcPos) throw new DataFormatException("i > endSrcPos");

            //get counter
            counter = src[i++];

            //repeated value
            if (counter > 0) {

                // skip
                if (dstElementIndex > srcElementIndex + counter) {

                    //i++ is value to be skipped
                    srcElementIndex += counter;
                    // The strict comparison sends the case dstElementIndex == srcElementIndex +
                    // counter to the add path, where the value is read but nothing is written. For
                    // example, at srcElementIndex 0 with counter 5: a wanted element 7 is skipped
                    // here, while a wanted element 5 reads the value and then finds 5 < 5 false.
                    i++;
                    continue;
                }

                //add
                if (i > endSrcPos) throw new DataFormatException("i > endSrcPos");
                srcElementIndex += counter;
                byte b = src[i++];
                // Each selected index inside the group gets the repeated value, including
                // duplicates, because a repeated index still compares below srcElementIndex. For a
                // group covering elements 0 to 4 and the selection {1, 1, 3, 8}, b is written
                // three times and dstElementIndex becomes 8.
                while (dstElementIndex < srcElementIndex) {
                    dst[j] = b;
                    j += elementSize;

                    //next selection
                    if (selectedElementsIndex < selectedElements.length)
                        dstElementIndex = selectedElements[selectedElementsIndex++];
                    else {
                        // Once the selection is used up, the MAX_VALUE sentinel makes every later
                        // group take a skip path, while the loop keeps reading until it finds the
                        // terminator.
                        dstElementIndex = Integer.MAX_VALUE;
                        selectedElementsIndex = Integer.MAX_VALUE;
                    }
                }
                continue;
            }

            //stop
            if (counter >= 0) {
                break;
            }

            //none of the values should be added, skip
            if (dstElementIndex >= srcElementIndex + (-counter)) {
                // The whole literal group ends at or before the wanted element, so its -counter
                // values are stepped over together.
                srcElementIndex += -counter;
                i += -counter;
                continue;
            }

            final int n = -counter;
            for (int k = 0; k < n; k++) {

                //skip
                if (srcElementIndex < dstElementIndex) {
                    // This literal belongs to an element before the wanted one, so it is passed
                    // over one byte at a time.
                    i++;
                    srcElementIndex++;
                    continue;
                }

                //add
                if (i > endSrcPos) throw new DataFormatException("i > endSrcPos");
                byte v = src[i++];
                dst[j] = v;
                srcElementIndex++;
                j += elementSize;

                //next elements may be same value
                if (selectedElementsIndex < selectedElements.length) {
                    int newDstElementIndex = selectedElements[selectedElementsIndex++];
                    // Repeated selections of the same index reuse the value just read. They cannot
                    // be served from src again, because i has already moved past it.
                    while (newDstElementIndex == dstElementIndex) {
                        dst[j] = v;
                        j += elementSize;
                        if (selectedElementsIndex < selectedElements.length)
                            newDstElementIndex = selectedElements[selectedElementsIndex++];
                        else {
                            newDstElementIndex = Integer.MAX_VALUE;
                            selectedElementsIndex = Integer.MAX_VALUE;
                            break;
                        }
                    }
                    // Leaves the first selection that differs from the element just written. The
                    // remaining literals of this group are compared against it.
                    dstElementIndex = newDstElementIndex;
                } else {
                    dstElementIndex = Integer.MAX_VALUE;
                    selectedElementsIndex = Integer.MAX_VALUE;
                }
            }
        }

        // Returns the position after the terminator, matching the full-plane decoder, so callers
        // can chain the planes.
        return i;
    }

    /*
       dst size >= getMaxCompressedSize(srcLen, elementSize)
       srcLen % elementSize == 0
       every byte index of the elements is compressed separately
     */
    public static int compress(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen, int elementSize) {

        //check args
        if (srcOff + srcLen > src.length) throw new IllegalArgumentException("srcOff + srcLen > src.length:" + srcOff + " + " + srcLen + " > " + src.length);
        if (dstOff + dstLen > dst.length) throw new IllegalArgumentException("dstOff + dstLen > dst.length:" + dstOff + " + " + dstLen + " > " + dst.length);
        if (elementSize < 1) throw new IllegalArgumentException("elementSize < 1:" + elementSize);
        if (elementSize > 8) throw new IllegalArgumentException("elementSize > 8:" + elementSize);
        if (srcLen % elementSize != 0) throw new IllegalArgumentException("(srcLen % elementSize) != 0:" + srcLen + " % " + elementSize);
        // Checks the worst-case size up front, which guarantees that the raw fallback below always
        // fits.
        if (dstLen < getMaxCompressedSize(srcLen, elementSize)) throw new IllegalArgumentException("dstLen < getMaxCompressedSize(srcLen, elementSize)");

        // 0 - compressed
        // 1 - uncompressed length
        // 2 - element size
        int pos = dstOff;

        // < 4 always as large or larger as srcLen
        boolean compress = srcLen > 4 * elementSize;

        // Coding is tried only with more than four elements. Each coded plane costs at least four
        // bytes (the final two-byte literal group plus its counter and the terminator) plus a
        // six-byte header, while a raw plane of at most four elements costs at most four bytes. So
        // with four or fewer elements the coded form is never smaller.
        if (compress) {

            //01 - compressed
            dst[pos++] = 1;
            // The uncompressed byte count is written most significant byte first.
            dst[pos++] = (byte) (srcLen >>> 24);
            dst[pos++] = (byte) (srcLen >>> 16);
            dst[pos++] = (byte) (srcLen >>> 8);
            dst[pos++] = (byte) (srcLen >>> 0);

            //elementSize
            dst[pos++] = (byte) elementSize;

            for (int i = 0; i < elementSize; i++) {
                // Each plane is appended after the previous one, with only the space left in dst.
                // A result of -1 means the plane did not fit.
                pos = compress(src, srcOff, srcLen, dst, pos, dstLen - (pos - dstOff), elementSize, i);

                // compressed data does not fit, store uncompressed
                if (pos == -1) {
                    // Resetting pos to dstOff makes the raw branch below overwrite the partial
                    // coded output from the start of the block.
                    pos = dstOff;
                    break;
                }
            }
        }

        // Reached when coding was not tried, because pos never moved, or after the fallback above.
        // For example, srcLen 8 with element size 2 is not coded (8 > 8 is false) and produces 10
        // bytes.
        if (pos == dstOff) {

            //0 - compressed
            dst[pos++] = 0;

            //elementSize
            dst[pos++] = (byte) elementSize;

            //bytes
            ByteArrayUtils.arraycopy(src, srcOff, dst, pos, srcLen);
            pos += srcLen;
        }

        // Returns an absolute index into dst, not a length. The block length is pos - dstOff.
        return pos;
    }

    // compresses the byte at byteIndex of every element, returns -1 when dst is too small
    private static int compress(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen, int elementSize, int byteIndex) {
        assert srcOff + srcLen <= src.length;
        assert dstOff + dstLen <= dst.length;
        assert byteIndex >= 0;
        assert byteIndex < elementSize;
        assert srcLen % elementSize == 0;
        assert elementSize > 0;
        assert elementSize <= 8;

        // counterPos is the dst slot reserved for the open group's counter, which is filled in
        // when the group closes. A positive counter counts repeats, a negative one counts
        // literals, and zero means no group is open.
        int counterPos = -1;
        byte counter = 0;
        int j = dstOff;

        // Primes a two-element look-ahead. Together with the loop's third byte, it lets a group
        // decision see three consecutive values of the plane.
        byte currentByte = src[srcOff + byteIndex];
        byte nextByte = src[srcOff + byteIndex + elementSize];

        // The limit leaves room for the closing two-byte literal group, its counter and the
        // terminator. Each loop step adds at most two bytes.
        int maxCompressedSize = dstOff + dstLen - 4;

        // Starts at the third element. nextNextByte, the byte after currentByte and nextByte, gives
        // the three-byte look-ahead that decides between repeat and literal groups.
        for (int i = srcOff + byteIndex + 2 * elementSize, n = srcOff + srcLen; i < n; i += elementSize) {

            // Once j passes dstOff + dstLen - 4 the plane is abandoned with -1 and the caller stores
            // the data raw. One step writes at most two bytes.
            if (j > maxCompressedSize) return -1;

            byte nextNextByte = src[i];

            // Extends a repeat while the next value is equal. Once the count reaches 126, this
            // branch no longer applies, and the up-count step below takes it to 127 and closes the
            // group.
            if (counter > 0 && counter < 126 && currentByte == nextByte) {
                counter++;    //counter < 126
                currentByte = nextByte;
                nextByte = nextNextByte;
                continue;
            }

            // Extends a literal run while the next value differs, writing each value at once. At
            // -127 the down-count step below takes it to -128 and closes the group.
            if (counter < 0 && counter > -127 && currentByte != nextByte) {
                counter--;
                dst[j++] = currentByte;
                currentByte = nextByte;
                nextByte = nextNextByte;
                continue;
            }

            //counter < 1, three same bytes start a repeat group
            if (counter <= 0 && currentByte == nextByte && currentByte == nextNextByte) {

                //write to j if needed
                if (counter < 0) {
                    // Stores the count of the literal run being closed before counterPos is reused
                    // for the new repeat group.
                    dst[counterPos] = counter;
                }

                // A repeat starts only on three equal values. Two equal values stay in a literal
                // run, because a repeat of two would cost as much as writing them.
                counterPos = j++;
                counter = 1;
                dst[j++] = currentByte;
                currentByte = nextByte;
                nextByte = nextNextByte;
                continue;
            }

            //no group, start a literal group
            if (counter == 0) {
                // With no open group and no run of three, a one-value literal group is opened.
                counterPos = j++;
                counter = -1;
                dst[j++] = currentByte;
                currentByte = nextByte;
                nextByte = nextNextByte;
                continue;
            }

            // up counter
            if (counter > 0) counter++;

                // down counter
            else {
                // Reached in a literal run when two equal values are not followed by a third, or
                // when the run has reached -127. In both cases the value is kept as a literal.
                counter--;
                dst[j++] = currentByte;
            }

            // write counter and close the group when it is full or the repeat ends

            // 128 literal values
            if (counter == -128) {
                // A counter of -128 is 128 literals, the most a signed counter byte can describe.
                dst[counterPos] = counter;
                counter = 0;
            }

            // 127 repeated values or repeat ends
            if (counter == 127 || counter > 0 && currentByte != nextByte) {
                // The counter was just incremented for currentByte, so the group includes it.
                // nextByte then starts fresh on the next step.
                dst[counterPos] = counter;
                counter = 0;
            }

            currentByte = nextByte;
            nextByte = nextNextByte;
        }

        //write pending counter
        if (counter != 0) {
            // Closes a group that was still open when the loop ran out of values.
            dst[counterPos] = counter;
        }

        // No space in dst
        if (j + 4 > dstOff + dstLen) return -1;

        //last two bytes as literal group, then the 0 terminator
        dst[j++] = -2;
        // The loop always reads two values ahead, so the last two values of the plane are never
        // consumed. They are emitted here as a two-value literal group, followed by the 0
        // terminator.
        dst[j++] = currentByte;
        dst[j++] = nextByte;
        dst[j++] = 0;

        // Trace with element size 1 and values 5, 5, 5, 5, 7, 8, 9: the loop writes 4, 5 (a repeat
        // of four), then -1, 7 (one literal). The tail adds -2, 8, 9, 0, giving eight bytes in
        // all.
        return j;
    }

    /**
     * Bound for a float array with the largest header: type id, offset and resolution. For
     * example, 10 floats give 4 + 8 + 8 + 40 + 2 = 62 bytes.
     */
    public static int getMaxCompressedSize(int srcLen) {
        int res = NumberType.INT32_SIZE + NumberType.DOUBLE_SIZE + NumberType.DOUBLE_SIZE; //numberType , offset, resolution
        res += getMaxCompressedSize(srcLen * NumberType.FLOAT_SIZE, NumberType.FLOAT_SIZE);
        return res;
    }

    /**
     * Picks the type the same way compress(double[]) does. The offset and resolution doubles are
     * counted only for integer types, because a DOUBLE block has neither.
     */
    public static int getMaxCompressedSize(int srcLen, double min, double max, double resolution) {
        NumberType numberType = getNumberType(min, max, resolution);
        int res = NumberType.INT32_SIZE + getMaxCompressedSize(srcLen * numberType.getSize(), numberType.getSize());
        if (numberType == NumberType.DOUBLE) return res;
        return res + NumberType.DOUBLE_SIZE + NumberType.DOUBLE_SIZE; //offset, resolution
    }

    /**
     * Same as the double bound, except that FLOAT blocks skip the offset and resolution fields.
     */
    public static int getMaxCompressedSize(int srcLen, float min, float max, float resolution) {
        NumberType numberType = getNumberType(min, max, resolution);
        int res = NumberType.INT32_SIZE + getMaxCompressedSize(srcLen * numberType.getSize(), numberType.getSize());
        if (numberType == NumberType.FLOAT) return res;
        return res + NumberType.DOUBLE_SIZE + NumberType.DOUBLE_SIZE; //offset, resolution
    }

    public static int getMaxCompressedSize(int srcLen, int min, int max) {
        NumberType numberType = NumberType.getBestSuitableIntType(ALLOWED_INT_NUMBER_TYPES, min, max);
        // A missing type falls back to INT32, the same fallback compress(int[]) uses, so the bound
        // matches what is written.
        if (numberType == null) numberType = NumberType.INT32;
        int res = NumberType.INT32_SIZE + NumberType.INT32_SIZE; //numbertType + offset
        res += getMaxCompressedSize(srcLen * numberType.getSize(), numberType.getSize());
        return res;
    }

    /**
     * Writes the type id, then offset and resolution for integer types only, then a byte block
     * coded with the type's size as element size. Returns the absolute index after the last byte
     * written in dst.
     */
    public static int compress(float[] src, int srcPos, int srcLen, byte[] dst, int dstPos, int dstLen, float min, float max, float resolution, byte[] tempBuffer) {
        if (src == null) throw new IllegalArgumentException("src == null");
        if (srcPos < 0) throw new IllegalArgumentException("srcPos < 0");
        if (srcPos + srcLen > src.length) throw new IllegalArgumentException("srcPos + srcLen > src.length");
        if (dst == null) throw new IllegalArgumentException("dst == null");
        if (dstPos < 0) throw new IllegalArgumentException("dstPos < 0");
        if (dstPos + dstLen > dst.length) throw new IllegalArgumentException("dstPos + dstLen > dst.length");
        if (max < min) throw new IllegalArgumentException("max < min");
        if (resolution <= 0f) throw new IllegalArgumentException("resolution <= 0");
        NumberType numberType = getNumberType(min, max, resolution);
        // For FLOAT this is NaN, because no offset is used.
        float valueOffSet = getValueOffSet(numberType, min, max, resolution);
        //numberType
        BinaryUtils.putInt(dst, dstPos, numberType.getIntId());
        dstPos += NumberType.INT32_SIZE;
        dstLen -= NumberType.INT32_SIZE;
        // A caller-supplied buffer must hold srcLen times the type size; its contents are
        // overwritten. Passing null allocates one of that size.
        if (tempBuffer == null) tempBuffer = new byte[srcLen * numberType.getSize()];

        if (numberType == NumberType.FLOAT) {

            //no offset for floats
            assert Float.isNaN(valueOffSet);

            //get unshuffled array
            BinaryUtils.copy(src, srcPos, srcLen, tempBuffer, 0, srcLen * numberType.getSize(), ByteOrder.BIG_ENDIAN);
        } else {

            //assert
            assert numberType.isInteger();
            // The float type candidates stop below eight-byte types, so quantized floats never
            // need more room than the float bytes would.
            assert numberType.getSize() <= 4;
            assert !Float.isNaN(valueOffSet);

            //get raw unshuffled array
            BinaryUtils.copy(src, srcPos, srcLen, tempBuffer, 0, srcLen * numberType.getSize(), numberType, valueOffSet, resolution, (int) numberType.getDefaultMissingValue(), ByteOrder.BIG_ENDIAN);

            //offset
            BinaryUtils.putDouble(dst, dstPos, valueOffSet);
            // Offset and resolution are written as doubles whatever the source type is, so float
            // and double blocks share one header layout.
            dstPos += NumberType.DOUBLE_SIZE;
            dstLen -= NumberType.DOUBLE_SIZE;

            //resolution
            BinaryUtils.putDouble(dst, dstPos, resolution);
            dstPos += NumberType.DOUBLE_SIZE;
            dstLen -= NumberType.DOUBLE_SIZE;
        }

        //compress array
        return compress(tempBuffer, 0, srcLen * numberType.getSize(), dst, dstPos, dstLen, numberType.getSize());
    }

    public static int compress(double[] src, int srcPos, int srcLen, byte[] dst, int dstPos, int dstLen, double min, double max, double resolution, byte[] tempBuffer) {
        if (src == null) throw new IllegalArgumentException("src == null");
        if (srcPos < 0) throw new IllegalArgumentException("srcPos < 0");
        if (srcPos + srcLen > src.length) throw new IllegalArgumentException("srcPos + srcLen > src.length");
        if (dst == null) throw new IllegalArgumentException("dst == null");
        if (dstPos < 0) throw new IllegalArgumentException("dstPos < 0");
        if (dstPos + dstLen > dst.length) throw new IllegalArgumentException("dstPos + dstLen > dst.length");
        if (max < min) throw new IllegalArgumentException("max < min");
        if (resolution <= 0d) throw new IllegalArgumentException("resolution <= 0");
        NumberType numberType = getNumberType(min, max, resolution);
        // getNumberType(double...) returns either DOUBLE or an integer type, never FLOAT.
        assert numberType != NumberType.FLOAT;
        double valueOffSet = getValueOffSet(numberType, min, max, resolution);
        //numberType
        BinaryUtils.putInt(dst, dstPos, numberType.getIntId());
        dstPos += NumberType.INT32_SIZE;
        dstLen -= NumberType.INT32_SIZE;
        if (tempBuffer == null) tempBuffer = new byte[srcLen * numberType.getSize()];

        // Unquantized doubles are stored as raw bytes, with no offset or resolution fields.
        if (numberType == NumberType.DOUBLE) {

            //assert
            assert Double.isNaN(valueOffSet);

            //get unshuffled array
            BinaryUtils.copy(src, srcPos, srcLen, tempBuffer, 0, srcLen * numberType.getSize(), ByteOrder.BIG_ENDIAN);
        } else {

            //assert
            assert numberType.isInteger();
            // Integer types below eight bytes are the only ones listed for doubles, which keeps a
            // quantized array smaller than its raw doubles.
            assert numberType.getSize() < 8;
            assert !Double.isNaN(valueOffSet);

            //get raw unshuffled array
            BinaryUtils.copy(src, srcPos, srcLen, tempBuffer, 0, srcLen * numberType.getSize(), numberType, valueOffSet, resolution, (int) numberType.getDefaultMissingValue());

            //offset
            BinaryUtils.putDouble(dst, dstPos, valueOffSet);
            dstPos += NumberType.DOUBLE_SIZE;
            dstLen -= NumberType.DOUBLE_SIZE;

            //resolution
            BinaryUtils.putDouble(dst, dstPos, resolution);
            dstPos += NumberType.DOUBLE_SIZE;
            dstLen -= NumberType.DOUBLE_SIZE;
        }

        //compress array
        return compress(tempBuffer, 0, srcLen * numberType.getSize(), dst, dstPos, dstLen, numberType.getSize());
    }

    // min <= someInt * resolution + offset <= max
    // min/resolution <= someInt + offset/resolution <= max/resolution
    // min/resolution - offset/resolution <= someInt <= max/resolution - offset/resolution
    // (min - offset) / resolution <= someInt <= (max - offset) / resolution
    public static float getValueOffSet(NumberType numberType, float min, float max, float resolution) {

        //check min, max
        if (Float.isNaN(min) ^ Float.isNaN(max)) {
            throw new IllegalArgumentException("Float.isNaN(min) ^ Float.isNaN(max)");
        }

        //check resolution
        if (Float.isNaN(resolution) && numberType.isInteger()) {
            throw new IllegalArgumentException("Float.isNaN(resolution) && numberType.isInteger()");
        }

        //numberType can contain NaN
        if (numberType == NumberType.FLOAT) {
            // Raw floats store values directly, so NaN marks "no offset".
            return Float.NaN;
        }

        //min contains NaN
        if (Float.isNaN(min)) {
            // Both bounds are NaN here, because the XOR test above rejects a single NaN. No offset
            // is needed.
            return 0f;
        }

        //calculate _min
        long minIntValue = MathUtils.floorToLong(min / resolution);
        // Long.MIN_VALUE and Long.MAX_VALUE from MathUtils are treated as out of range, so the
        // call fails rather than using a saturated value.
        if (minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE) {
            throw new IllegalArgumentException("minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE");
        }

        //given min to high, use _min
        float flooredMinValue = minIntValue * resolution;
        // The floored minimum is capped at min, so the offset never lies above the smallest value
        // it must reach.
        if (flooredMinValue > min) flooredMinValue = min;

        //non offset
        long nonOffsetMaxValue = MathUtils.roundToLong(max / resolution);
        // This is the top integer without any offset, checked against saturation like the minimum.
        if (nonOffsetMaxValue == Long.MIN_VALUE || nonOffsetMaxValue == Long.MAX_VALUE) {
            throw new IllegalArgumentException("nonOffsetMaxValue == Long.MIN_VALUE || nonOffsetMaxValue == Long.MAX_VALUE");
        }

        //calculate _max to verify positive signs
        long range = MathUtils.roundToLong((max - flooredMinValue) / resolution);
        // Counts resolution steps from the floored minimum to max. It must also be free of
        // saturation.
        if (range == Long.MIN_VALUE || range == Long.MAX_VALUE) {
            throw new IllegalArgumentException("range == Long.MIN_VALUE || range == Long.MAX_VALUE");
        }

        //check range
        assert range >= 0;

        //calculate _max to verify positive signs
        long usingOffsetMaxValue = MathUtils.inc(minIntValue, range);
        // minIntValue advanced by range is the top integer reached when counting from the floored
        // minimum.
        if (usingOffsetMaxValue == Long.MAX_VALUE) {
            throw new IllegalArgumentException("usingOffsetMaxValue == Long.MAX_VALUE");
        }

        //get the max value
        //offset float instability, value * reciprocal() not always same as value / resolution, when calculating reciprocal
        long maxIntValue = Math.max(nonOffsetMaxValue, usingOffsetMaxValue);

        //offset value
        long requiredOffset = numberType.requiredOffset(minIntValue, maxIntValue);
        assert requiredOffset == 0 || requiredOffset == minIntValue;
        // Worked case: min 2.5, max 3.0, resolution 0.5 give minIntValue 5, and both routes give a
        // maxIntValue of 6. If the type requires the offset 5, this returns 2.5, and by the
        // formula above the stored integers span 0 to 1.
        return requiredOffset == 0 ? 0f : flooredMinValue;
    }

    /**
     * Same steps as the float version. In addition, the assert re-runs the type choice, checking
     * that numberType is the one getNumberType(double...) would have picked.
     */
    private static double getValueOffSet(NumberType numberType, double min, double max, double resolution) {

        //check min, max
        if (Double.isNaN(min) ^ Double.isNaN(max)) {
            throw new IllegalArgumentException("Double.isNaN(min) ^ Double.isNaN(max)");
        }

        //check resolution
        if (Double.isNaN(resolution) && numberType.isInteger()) {
            throw new IllegalArgumentException("Double.isNaN(resolution) && numberType.isInteger()");
        }

        //numberType can contain NaN
        if (numberType == NumberType.DOUBLE) {
            return Double.NaN;
        }

        //min contains NaN
        if (Double.isNaN(min)) {
            return 0d;
        }

        //calculate _min
        long minIntValue = MathUtils.floorToLong(min / resolution);
        if (minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE) {
            throw new IllegalArgumentException("minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE");
        }

        //given min to high, use _min
        double flooredMinValue = minIntValue * resolution;
        if (flooredMinValue > min) flooredMinValue = min;

        //non offset
        long nonOffsetMaxValue = MathUtils.roundToLong(max / resolution);
        if (nonOffsetMaxValue == Long.MIN_VALUE || nonOffsetMaxValue == Long.MAX_VALUE) {
            throw new IllegalArgumentException("nonOffsetMaxValue == Long.MIN_VALUE || nonOffsetMaxValue == Long.MAX_VALUE");
        }

        //calculate _max to verify positive signs
        long range = MathUtils.roundToLong((max - flooredMinValue) / resolution);
        if (range == Long.MIN_VALUE || range == Long.MAX_VALUE) {
            throw new IllegalArgumentException("range == Long.MIN_VALUE || range == Long.MAX_VALUE");
        }

        //check range
        assert range >= 0;

        //calculate _max to verify positive signs
        long usingOffsetMaxValue = MathUtils.inc(minIntValue, range);
        if (usingOffsetMaxValue == Long.MAX_VALUE) {
            throw new IllegalArgumentException("usingOffsetMaxValue == Long.MAX_VALUE");
        }

        //get the max value
        //offset float instability, value * reciprocal() not always same as value / resolution, when calculating reciprocal
        long maxIntValue = Math.max(nonOffsetMaxValue, usingOffsetMaxValue);

        //one of the values has to be 0d to get an offset contained int type
        //none crossing of 0d !!!
        boolean allowOffset = min > 0d || max < 0d;

        //assert that numberType is equal to best numbertype
        assert numberType == NumberType.getBestSuitableIntType(ALLOWED_DOUBLE_TO_INT_NUMBER_TYPES, minIntValue, maxIntValue, allowOffset);

        //offset value
        long requiredOffset = numberType.requiredOffset(minIntValue, maxIntValue);
        assert requiredOffset == 0 || requiredOffset == minIntValue;
        return requiredOffset == 0 ? 0d : flooredMinValue;
    }

    /**
     * Candidates passed to NumberType.getBestSuitableIntType for int arrays. When none fits,
     * callers fall back to INT32 with no offset.
     */
    private static final List<NumberType> ALLOWED_INT_NUMBER_TYPES = Arrays.asList(NumberType.INT8, NumberType.INT16, NumberType.UINT24, NumberType.INT32);

    /**
     * Chooses an integer type able to hold every multiple of resolution between min and max;
     * otherwise it returns FLOAT. For min 2.5, max 3.0 and resolution 0.5 the integers run from 5
     * to 6, and an offset is allowed because min is above 0.
     */
    public static NumberType getNumberType(float min, float max, float resolution) {

        //check min, max
        if (Float.isNaN(min) ^ Float.isNaN(max)) {
            throw new IllegalArgumentException("Float.isNaN(min) ^ Float.isNaN(max)");
        }

        //just compress float
        if (resolution == 0f) {
            // A zero resolution means no quantizing. compress(float[]) rejects resolution <= 0
            // before this point, so only the size bounds reach this case.
            return NumberType.FLOAT;
        }

        //check resolution
        if (Float.isNaN(resolution)) {
            return NumberType.FLOAT;
        }

        //min and max are NaN
        if (Float.isNaN(min)) {
            // Both bounds are NaN here, so INT8 is returned.
            return NumberType.INT8;
        }

        //calculate _min
        long minIntValue = MathUtils.floorToLong(min / resolution);
        if (minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE) {
            return NumberType.FLOAT;
        }

        //given min to high, use _min
        float flooredMinValue = minIntValue * resolution;
        // Same capping as in getValueOffSet. Both methods must derive identical integers, or the
        // offset would not match the chosen type.
        if (flooredMinValue > min) flooredMinValue = min;

        //non offset
        long nonOffsetMaxValue = MathUtils.roundToLong(max / resolution);
        if (nonOffsetMaxValue == Long.MIN_VALUE || nonOffsetMaxValue == Long.MAX_VALUE) {
            return NumberType.FLOAT;
        }

        //calculate _max to verify positive signs
        long range = MathUtils.roundToLong((max - flooredMinValue) / resolution);
        if (range == Long.MIN_VALUE || range == Long.MAX_VALUE) {
            return NumberType.FLOAT;
        }

        //check range
        assert range >= 0;

        //calculate _max to verify positive signs
        long usingOffsetMaxValue = MathUtils.inc(minIntValue, range);
        if (usingOffsetMaxValue == Long.MAX_VALUE) {
            return NumberType.FLOAT;
        }

        //get the max value
        //offset float instability, value * reciprocal() not always same as value / resolution, when calculating reciprocal
        long maxIntValue = Math.max(nonOffsetMaxValue, usingOffsetMaxValue);

        //one of the values has to be 0f to get an offset contained int type
        //none crossing of 0f !!!
        boolean allowOffset = min > 0f || max < 0f;

        //get best suitable int type
        NumberType res = NumberType.getBestSuitableIntType(ALLOWED_FLOAT_TO_INT_NUMBER_TYPES, minIntValue, maxIntValue, allowOffset);
        // Falls back to FLOAT when no listed type fits the range, or when quantizing would change
        // min or max.
        if (res == null) return NumberType.FLOAT;
        if (!isResolutionAchievable(min, max, resolution, getValueOffSet(res, min, max, resolution))) return NumberType.FLOAT;
        return res;
    }

    /**
     * Same decision as the float version, using the double list, which also offers INT32 and
     * UINT32, and falling back to DOUBLE.
     */
    public static NumberType getNumberType(double min, double max, double resolution) {

        //check min, max
        if (Double.isNaN(min) ^ Double.isNaN(max)) {
            throw new IllegalArgumentException("Double.isNaN(min) ^ Double.isNaN(max)");
        }

        //just compress double
        if (resolution == 0d) {
            return NumberType.DOUBLE;
        }

        //check resolution
        if (Double.isNaN(resolution)) {
            return NumberType.DOUBLE;
        }

        //min and max are NaN
        if (Double.isNaN(min)) {
            return NumberType.INT8;
        }

        //calculate _min
        long minIntValue = MathUtils.floorToLong(min / resolution);
        if (minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE) {
            return NumberType.DOUBLE;
        }

        //given min to high, use _min
        double flooredMinValue = minIntValue * resolution;
        if (flooredMinValue > min) flooredMinValue = min;

        //non offset
        long nonOffsetMaxValue = MathUtils.roundToLong(max / resolution);
        if (nonOffsetMaxValue == Long.MIN_VALUE || nonOffsetMaxValue == Long.MAX_VALUE) {
            return NumberType.DOUBLE;
        }

        //calculate _max to verify positive signs
        long range = MathUtils.roundToLong((max - flooredMinValue) / resolution);
        if (range == Long.MIN_VALUE || range == Long.MAX_VALUE) {
            return NumberType.DOUBLE;
        }

        //check range
        assert range >= 0;

        //calculate _max to verify positive signs
        long usingOffsetMaxValue = MathUtils.inc(minIntValue, range);
        if (usingOffsetMaxValue == Long.MAX_VALUE) {
            return NumberType.DOUBLE;
        }

        //get the max value
        //offset double instability, value * reciprocal() not always same as value / resolution, when calculating reciprocal
        long maxIntValue = Math.max(nonOffsetMaxValue, usingOffsetMaxValue);

        //one of the values has to be 0d to get an offset contained int type
        //none crossing of 0d !!!
        boolean allowOffset = min > 0d || max < 0d;

        //get best suitable int type
        NumberType res = NumberType.getBestSuitableIntType(ALLOWED_DOUBLE_TO_INT_NUMBER_TYPES, minIntValue, maxIntValue, allowOffset);
        if (res == null) return NumberType.DOUBLE;
        if (!isResolutionAchievable(min, max, resolution, getValueOffSet(res, min, max, resolution))) return NumberType.DOUBLE;
        return res;
    }

    /**
     * Candidates for quantizing floats. INT32 and UINT32 are absent here, unlike the double list
     * below.
     */
    private static final List<NumberType> ALLOWED_FLOAT_TO_INT_NUMBER_TYPES = Arrays.asList(NumberType.INT8, NumberType.UINT8, NumberType.INT16, NumberType.UINT24);
    private static final List<NumberType> ALLOWED_DOUBLE_TO_INT_NUMBER_TYPES = Arrays.asList(NumberType.INT8, NumberType.UINT8, NumberType.INT16, NumberType.UINT24, NumberType.INT32, NumberType.UINT32);

    /**
     * Returns false when min or max would not survive a round trip through the integer grid. Each
     * bound is mapped to an integer with the reciprocal resolution and back again, and both sides
     * are compared after MathUtils.roundToReciprocalResolution. When the reciprocal is not a whole
     * number, nothing is checked and true is returned.
     */
    private static boolean isResolutionAchievable(float min, float max, float resolution, float offSet) {

        //reciprocal resolution
        float reciprocalResolution = MathUtils.getReciprocalResolution(resolution);

        //reciprocal resolution is not round, values may could
        if (reciprocalResolution != MathUtils.round(reciprocalResolution)) return true;

        //get ints
        int minInt = MathUtils.round((min - offSet) * reciprocalResolution);
        int maxInt = MathUtils.round((max - offSet) * reciprocalResolution);

        //check min
        assert min > 0f || max < 0f || offSet == 0f;

        // Only the two bounds are checked, not the values in between.
        if (MathUtils.roundToReciprocalResolution(offSet + minInt / reciprocalResolution, reciprocalResolution) != MathUtils.roundToReciprocalResolution(min, reciprocalResolution))
            return false;
        return MathUtils.roundToReciprocalResolution(offSet + maxInt / reciprocalResolution, reciprocalResolution) == MathUtils.roundToReciprocalResolution(max, reciprocalResolution);
    }

    /**
     * Double counterpart of the check above, with the same steps and the same early true.
     */
    private static boolean isResolutionAchievable(double min, double max, double resolution, double offSet) {

        //reciprocal resolution
        double reciprocalResolution = MathUtils.getReciprocalResolution(resolution);

        //reciprocal resolution is not round, values may could
        if (reciprocalResolution != MathUtils.round(reciprocalResolution)) return true;

        //get ints
        int minInt = MathUtils.round((min - offSet) * reciprocalResolution);
        int maxInt = MathUtils.round((max - offSet) * reciprocalResolution);

        //check min
        assert min > 0d || max < 0d || offSet == 0d;

        if (MathUtils.roundToReciprocalResolution(offSet + minInt / reciprocalResolution, reciprocalResolution) != MathUtils.roundToReciprocalResolution(min, reciprocalResolution))
            return false;
        return MathUtils.roundToReciprocalResolution(offSet + maxInt / reciprocalResolution, reciprocalResolution) == MathUtils.roundToReciprocalResolution(max, reciprocalResolution);
    }


    ///////// compress ints
    public static int compress(int[] src, int srcPos, int srcLen, byte[] dst, int dstPos, int dstLen, int min, int max) {
        // Passes a null buffer, so the overload below allocates the conversion buffer itself.
        return compress(src, srcPos, srcLen, dst, dstPos, dstLen, min, max, null);
    }

    /**
     * Writes the type id, then a four-byte offset, then a byte block coded with the type's size as
     * element size. Returns the absolute index after the last byte written in dst.
     */
    public static int compress(int[] src, int srcPos, int srcLen, byte[] dst, int dstPos, int dstLen, int min, int max, byte[] byteBuffer) {
        if (src == null) throw new IllegalArgumentException("src == null");
        if (srcPos < 0) throw new IllegalArgumentException("srcPos < 0");
        if (srcPos + srcLen > src.length) throw new IllegalArgumentException("srcPos + srcLen > src.length");
        if (dst == null) throw new IllegalArgumentException("dst == null");
        if (dstPos < 0) throw new IllegalArgumentException("dstPos < 0");
        if (dstPos + dstLen > dst.length) throw new IllegalArgumentException("dstPos + dstLen > dst.length");
        if (max < min) throw new IllegalArgumentException("max < min");
        NumberType numberType = NumberType.getBestSuitableIntType(ALLOWED_INT_NUMBER_TYPES, min, max);
        int offSet;
        if (numberType == null) {
            numberType = NumberType.INT32;
            offSet = 0;
        } else {
            // requiredOffset returns a long, which is narrowed to fit the four-byte offset field.
            offSet = (int) numberType.requiredOffset(min, max);
        }

        //get raw unshuffled array
        int bytesLength = srcLen * numberType.getSize();
        if (byteBuffer == null) {
            byteBuffer = new byte[bytesLength];
        }
        // The source values are converted into byteBuffer before any header byte is written to
        // dst.
        BinaryUtils.copy(src, srcPos, srcLen, byteBuffer, 0, bytesLength, numberType, offSet);
        BinaryUtils.putInt(dst, dstPos, numberType.getIntId());
        dstPos += NumberType.INT32_SIZE;
        dstLen -= NumberType.INT32_SIZE;

        //offset
        BinaryUtils.putInt(dst, dstPos, offSet);
        dstPos += NumberType.INT32_SIZE;
        dstLen -= NumberType.INT32_SIZE;

        //compress array
        return compress(byteBuffer, 0, bytesLength, dst, dstPos, dstLen, numberType.getSize());
    }

    ///////// expand

    public static NumberType getNumberType(byte[] src, int srcPos, int srcLen) throws DataFormatException {
        if (srcLen < NumberType.INT32_SIZE) throw new DataFormatException("srcLen < NumberType.INT32_SIZE");
        int numberTypeIntId = BinaryUtils.getInt(src, srcPos);
        // The type is identified only by the leading four-byte id. An unknown id is a data error,
        // not an argument error.
        NumberType res = NumberType.getByIntId(numberTypeIntId);
        if (res != null) return res;
        throw new DataFormatException("Unknown number type " + numberTypeIntId);
    }

    /**
     * Reads the resolution from a real block header (type id, offset double, resolution double)
     * without expanding any data. Raw float and double blocks have no resolution field, so NaN is
     * returned for them.
     */
    public static double getValueResolution(byte[] src, int srcPos, int srcLen) throws DataFormatException {
        NumberType numberType = getNumberType(src, srcPos, srcLen);
        srcPos += NumberType.INT32_SIZE;

        //ignore floats
        if (numberType == NumberType.FLOAT || numberType == NumberType.DOUBLE) {
            return Double.NaN;
        }
        assert numberType.isInteger();

        //ignore offset
        srcPos += NumberType.DOUBLE_SIZE;

        //get resolution
        double resolution = BinaryUtils.getDouble(src, srcPos);
        // A zero resolution cannot come from compress, which rejects resolution <= 0, so the data
        // is reported as bad.
        if (resolution == 0d) throw new DataFormatException("resolution == 0d");
        return resolution;
    }

    /**
     * Reads the header in the order compress wrote it, then expands the byte block into byteBuffer
     * and converts it into dst. byteBuffer must not be null and must hold dstLen times the type
     * size, because the byte-level expand rejects a null or short dst.
     */
    public static void expand(byte[] src, int srcPos, int srcLen, float[] dst, int dstPos, int dstLen, byte[] byteBuffer) throws DataFormatException {
        NumberType numberType = getNumberType(src, srcPos, srcLen);
        srcPos += NumberType.INT32_SIZE;
        srcLen -= NumberType.INT32_SIZE;
        float offSet;
        float resolution;

        if (numberType == NumberType.FLOAT || numberType == NumberType.DOUBLE) {
            offSet = resolution = Float.NaN;
        } else {
            assert numberType.isInteger();
            //offset
            double rawOffSet = (float) BinaryUtils.getDouble(src, srcPos);
            srcPos += NumberType.DOUBLE_SIZE;
            srcLen -= NumberType.DOUBLE_SIZE;

            //resolution
            resolution = (float) BinaryUtils.getDouble(src, srcPos);
            srcPos += NumberType.DOUBLE_SIZE;
            srcLen -= NumberType.DOUBLE_SIZE;
            if (resolution == 0f) throw new DataFormatException("resolution == 0");
            // The stored offset is narrowed to float and then snapped with
            // MathUtils.roundToResolution before values are rebuilt from it.
            offSet = MathUtils.roundToResolution((float) rawOffSet, resolution);
        }

        //uncompress raw array
        int byteSize = getUncompressedSize(src, srcPos, srcLen);
        // A block size that is not a whole number of values means the block does not match the
        // type in its header.
        if (byteSize % numberType.getSize() != 0) {
            throw new DataFormatException("size % numberType.getSize() != 0");
        }
        // With a type of size 4, a dstLen of 10 requires exactly 40 bytes. A mismatch is reported
        // as a caller error, not as bad data.
        if (dstLen * numberType.getSize() != byteSize) {
            throw new IllegalArgumentException("dstLen != getUncompressedSize(src, srcPos, srcLen)");
        }
        // The expanded size has just been checked against byteSize, so dst cannot overflow here.
        expand(src, srcPos, srcLen, byteBuffer, 0, byteSize);

        //get float array
        BinaryUtils.copy(byteBuffer, 0, byteSize, dst, dstPos, dstLen, numberType, offSet, resolution, (int) numberType.getDefaultMissingValue(), ByteOrder.BIG_ENDIAN);
    }

    /**
     * Same steps as the float expand, except that the offset keeps full double precision and is
     * not snapped to the resolution.
     */
    public static void expand(byte[] src, int srcPos, int srcLen, double[] dst, int dstPos, int dstLen, byte[] byteBuffer) throws DataFormatException {
        NumberType numberType = getNumberType(src, srcPos, srcLen);
        srcPos += NumberType.INT32_SIZE;
        srcLen -= NumberType.INT32_SIZE;
        double offSet;
        double resolution;

        if (numberType == NumberType.FLOAT || numberType == NumberType.DOUBLE) {
            offSet = resolution = Double.NaN;
        } else {
            assert numberType.isInteger();

            //offset
            offSet = BinaryUtils.getDouble(src, srcPos);
            srcPos += NumberType.DOUBLE_SIZE;
            srcLen -= NumberType.DOUBLE_SIZE;

            //resolution
            resolution = BinaryUtils.getDouble(src, srcPos);
            srcPos += NumberType.DOUBLE_SIZE;
            srcLen -= NumberType.DOUBLE_SIZE;
            if (resolution == 0d) throw new DataFormatException("resolution == 0");
        }

        //uncompress raw array
        int byteSize = getUncompressedSize(src, srcPos, srcLen);
        if (byteSize % numberType.getSize() != 0) {
            throw new DataFormatException("size % numberType.getSize() != 0");
        }
        if (dstLen * numberType.getSize() != byteSize) {
            throw new IllegalArgumentException("dstLen != getUncompressedSize(src, srcPos, srcLen)");
        }
        expand(src, srcPos, srcLen, byteBuffer, 0, byteSize);

        //get double array
        BinaryUtils.copy(byteBuffer, 0, byteSize, dst, dstPos, dstLen, numberType, offSet, resolution, (int) numberType.getDefaultMissingValue());
    }

    /**
     * Reads type id, int offset and byte block in the order compress(int[]) wrote them, then
     * converts the bytes back to ints using that offset.
     */
    public static void expand(byte[] src, int srcPos, int srcLen, int[] dst, int dstPos, int dstLen, byte[] byteBuffer) throws DataFormatException {

        //check args
        ByteArrayUtils.checkArg("src", src, srcPos, srcLen);
        IntArrayUtils.checkArg("dst", dst, dstPos, dstLen);

        //numberType
        NumberType numberType = getNumberType(src, srcPos, srcLen);
        srcPos += NumberType.INT32_SIZE;
        srcLen -= NumberType.INT32_SIZE;

        //offset
        int offSet = BinaryUtils.getInt(src, srcPos);
        // Int blocks carry a four-byte offset and no resolution, unlike real blocks.
        srcPos += NumberType.INT32_SIZE;
        srcLen -= NumberType.INT32_SIZE;

        //uncompress raw array
        int byteSize = getUncompressedSize(src, srcPos, srcLen);
        if (byteSize % numberType.getSize() != 0) {
            throw new DataFormatException("size % numberType.getSize() != 0");
        }
        if (dstLen * numberType.getSize() != byteSize) {
            throw new IllegalArgumentException("dstLen != getUncompressedSize(src, srcPos, srcLen)");
        }
        // byteBuffer must hold byteSize bytes; it is not allocated here.
        expand(src, srcPos, srcLen, byteBuffer, 0, byteSize);

        //get int array
        BinaryUtils.copy(byteBuffer, 0, byteSize, dst, dstPos, dstLen, numberType, offSet);
    }

    /**
     * Checks a real block written by compress(float[]) or compress(double[]) without producing
     * values.
     */
    public static void validateReals(byte[] src, int srcPos, int srcLen) throws DataFormatException {

        //get number type
        NumberType numberType = getNumberType(src, srcPos, srcLen);
        assert numberType != null;
        srcPos += NumberType.INT32_SIZE;
        srcLen -= NumberType.INT32_SIZE;

        //raw compressed float / double arrays
        if (!numberType.isInteger()) {
            // Raw float and double blocks have no offset or resolution, so the byte block starts
            // right after the type id.
            validate(src, srcPos, srcLen);
            return;
        }

        // Skips the offset double; only the resolution is checked.
        srcPos += NumberType.DOUBLE_SIZE;
        srcLen -= NumberType.DOUBLE_SIZE;

        //resolution
        float resolution = (float) BinaryUtils.getDouble(src, srcPos);
        srcPos += NumberType.DOUBLE_SIZE;
        srcLen -= NumberType.DOUBLE_SIZE;

        //check resolution
        if (resolution == 0f) throw new DataFormatException("resolution == 0");

        //validate raw arrays
        validate(src, srcPos, srcLen);
    }

    /**
     * Int blocks always have the four-byte offset after the type id, whatever the type is.
     */
    public static void validateInts(byte[] src, int srcPos, int srcLen) throws DataFormatException {

        //get number type
        NumberType numberType = getNumberType(src, srcPos, srcLen);
        assert numberType != null;
        srcPos += NumberType.INT32_SIZE;
        srcLen -= NumberType.INT32_SIZE;

        //offset
        srcPos += NumberType.INT32_SIZE;
        srcLen -= NumberType.INT32_SIZE;

        //validate raw arrays
        validate(src, srcPos, srcLen);
    }

    /////////////////////////////////////////// resolutions ///////////////////////////////////////////////////////////

    public static float getValueResolution(float[] values) {
        // Starting at positive infinity lets the first non-NaN value set the result. If it is
        // still infinity at the end, every value was NaN or the array was empty.
        float res = Float.POSITIVE_INFINITY;
        for (float value : values) {

            //ignore nan values
            if (value != value) continue;
            // Any value finer than 0.001 makes the whole array return NaN, so one value decides
            // for all.
            float resolution = getValueResolution(value);

            //some values could not be rounded to resolution
            if (resolution != resolution) return Float.NaN;
            // The smallest step wins. For example, {200, 3.5} gives 100 and 0.1, so 0.1 is
            // returned.
            if (resolution < res) {
                res = resolution;
            }
        }
        if (res == Float.POSITIVE_INFINITY) return Float.NaN;
        return res;
    }

    /**
     * Returns the coarsest listed step that value is a multiple of, testing from 100 downward. 250
     * fails the 100 test and returns 10, while 0 returns 100.
     */
    public static float getValueResolution(float value) {
        if (value % 100f == 0f) return 100f;
        if (value % 10f == 0f) return 10f;
        if (value % 1f == 0f) return 1f;
        if (value * 10f % 1f == 0f) return 0.1f;
        if (value * 100f % 1f == 0f) return 0.01f;
        if (value * 1000f % 1f == 0f) return 0.001f;
        // Values needing more than three decimals, as well as infinities (whose remainder is NaN),
        // get NaN.
        return Float.NaN;
    }
}

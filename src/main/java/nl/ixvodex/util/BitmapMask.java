package nl.ixvodex.util;

/**
 * Stores a boolean array of bits with as first-level compression just a series of alternating true/false counters encoded as bytes
 * Positive numbers are the numbers of true's, negative they indicate the number of false's
 * Optionally the BitmapMask may have an extent mask
 */
public class BitmapMask {

    private final int originX;
    private final int originY;
    private final int width;
    private final int height;
    /**
     * Run-length entries in row-major order. A positive entry is a run of set bits that never
     * crosses a mask row. A negative entry is a run of unset bits that may cross rows. Every entry
     * lies within -127..127.
     */
    private final byte[] compressedMask;
    private final BitmapMask extent;

    public BitmapMask(boolean[] mask, int originX, int originY, int width, int height) {
        this(mask, originX, originY, width, height, null);
    }

    public BitmapMask(boolean[] mask, int originX, int originY, int width, int height, BitmapMask extent) {
        if (mask == null) throw new IllegalArgumentException("mask == null");
        if (width * height != mask.length)
            throw new IllegalArgumentException("width * height != mask.length");
        // Only the run-length form is kept; the boolean array is not held by this object.
        this.compressedMask = compressBooleans(mask, width);
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.extent = extent;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public BitmapMask getExtent() {
        return extent;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    /**
     * Fills every set mask bit that lands inside the pixel buffer with rgbColor, with mask cell
     * (0, 0) at buffer position (x - originX, y - originY). Here width and height are the buffer's
     * size and hide the mask's fields; maskWidth holds the mask's own width. Returns true only if
     * at least one pixel was written.
     */
    public boolean draw(int[] pixels, int width, int height, int x, int y, int rgbColor) {
        if (pixels == null) throw new IllegalArgumentException("pixels == null");
        if (width * height != pixels.length)
            throw new IllegalArgumentException("width * height != pixels.length");

        x -= originX;
        y -= originY;
        if (x > width) return false;
        if (x + this.width < 0) return false;
        if (y > height) return false;
        if (y + this.height < 0) return false;

        final int maskWidth = this.width;
        final byte[] compressedMask = this.compressedMask;

        int j = 0;
        boolean res = false;
        for (int i = 0; i < compressedMask.length; i++) {
            // get RLE counter
            final byte count = compressedMask[i];

            // if negative: only add to counter j
            if (count < 0) {
                j -= count; // note: -count because it's negative
                continue;
            }

            // row number
            final int pixelY = y + j / maskWidth;
            // j is the linear index of the run's first bit in the mask. Runs on rows outside the
            // buffer are skipped, but j must still advance so later runs keep their position.
            if (pixelY < 0 || pixelY >= height) {
                j += count;
                continue;
            }

            // Column of the run start within its mask row; e.g. j = 7 in a 3-wide mask is row 2,
            // column 1.
            int startPixelX = x + (j % maskWidth);
            int endPixelX = startPixelX + count - 1;
            // row straddles left boundary
            if (startPixelX < 0) {
                startPixelX = 0;
            }

            // row straddles right boundary
            if (endPixelX >= width) {
                endPixelX = width - 1;
            }

            j += count;

            // A run lying wholly left or right of the buffer ends up with start after end once
            // clamped, and nothing is drawn for it.
            if (startPixelX > endPixelX) continue;

            // draw row of pixels
            fill(pixels, pixelY * width + startPixelX, endPixelX - startPixelX + 1, rgbColor);
            res = true;
        }
        return res;
    }

    /**
     * The result is approximate. Masks taller than 30 rows have only every third row checked, and
     * contains samples long runs sparsely, so a colour present only in unchecked pixels is missed.
     * Any run reaching outside the buffer makes the result true.
     */
    public final boolean containsColor(int[] pixels, int width, int height, int x, int y, int rgbColor) {
        if (pixels == null) throw new IllegalArgumentException("pixels == null");
        if (width * height != pixels.length)
            throw new IllegalArgumentException("width * height != pixels.length");
        // simple AABB screen clip using width + height so we can assume the BitmapMask is drawn inside the pixels array
        x -= originX;
        y -= originY;
        if (x > width) return true;
        if (x + width < 0) return true;
        if (y > height) return true;
        if (y + height < 0) return true;

        final int maskWidth = this.width;
        final int maskHeight = this.height;
        final byte[] compressedMask = this.compressedMask;

        int j = 0;
        for (int i = 0; i < compressedMask.length; i++) {
            // get RLE counter
            final byte count = compressedMask[i];

            // if negative: only add to offset j
            if (count < 0) {
                j += -count; // note: -count because it's negative
                continue;
            }

            // row number
            final int maskY = j / maskWidth;
            final int pixelY = y + maskY;
            // Unlike draw, a run crossing the buffer edge is not clipped; it ends the scan.
            if (pixelY < 0) return true;
            if (pixelY >= height) return true;

            final int startPixelX = x + (j % maskWidth);
            if (startPixelX < 0) return true;
            final int endPixelX = startPixelX + count - 1;
            if (endPixelX >= width) return true;

            //  check row of pixels
            final boolean skipRow = maskHeight > 30 && maskY % 3 != 0; //don't check all the rows for extremely high masks
            if (!skipRow && contains(pixels, pixelY * width + startPixelX, count, rgbColor)) return true;

            // add to offset for the next row
            j += count;
        }

        // colour not found in the checked pixels
        return false;
    }


    /**
     * Mirrors containsColor with the same sampling, but a run outside the buffer gives false. True
     * means every checked pixel equals rgbColor, which also holds for a mask with no set bits that
     * passes the first clip.
     */
    public final boolean containsOnlyColor(int[] pixels, int width, int height, int x, int y, int rgbColor) {
        if (pixels == null) throw new IllegalArgumentException("pixels == null");
        if (width * height != pixels.length)
            throw new IllegalArgumentException("width * height != pixels.length");

        // simple AABB screen clip using width + height so we can assume the BitmapMask is drawn inside the pixels array
        x -= originX;
        y -= originY;
        if (x > width) return false;
        if (x + width < 0) return false;
        if (y > height) return false;
        if (y + height < 0) return false;

        final int maskWidth = this.width;
        final int maskHeight = this.height;
        final byte[] compressedMask = this.compressedMask;

        int j = 0;
        for (int i = 0; i < compressedMask.length; i++) {
            // get RLE counter
            final byte count = compressedMask[i];

            // if negative: only add to offset j
            if (count < 0) {
                j -= count; // note: -count because it's negative
                continue;
            }

            // row number
            final int maskY = j / maskWidth;
            final int pixelY = y + maskY;
            if (pixelY < 0) return false;
            if (pixelY >= height) return false;

            final int startPixelX = x + (j % maskWidth);
            if (startPixelX < 0) return false;
            final int endPixelX = startPixelX + count - 1;
            if (endPixelX >= width) return false;

            //  check row of pixels
            final boolean skipRow = maskHeight > 30 && maskY % 3 != 0; //don't check all the rows for extremely high masks
            if (!skipRow && !containsOnly(pixels, pixelY * width + startPixelX, count, rgbColor)) return false;

            // add to offset for the next row
            j += count;
        }

        // all checked pixels have the colour
        return true;
    }

    /**
     * Runs are capped at Byte.MAX_VALUE, so a longer run becomes several entries of the same sign;
     * e.g. 300 unset bits give -127, -127, -46. A mask of width 2 with all four bits set gives {2,
     * 2}, not {4}, because each row starts a new set run. An empty mask gives an empty array.
     */
    private static byte[] compressBooleans(boolean[] mask, final int width) {
        if (mask.length == 0) return ByteArrayUtils.EMPTY_ARRAY;

        // Each entry covers at least one bit, so there are never more entries than bits.
        byte[] res = new byte[mask.length]; // Length of mask is the worst case for the length of the result
        boolean previous = mask[0];
        byte count = 1;
        int j = 0;
        for (int i = 1; i < mask.length; i++) {
            boolean b = mask[i];

            // start a new true run at the start of each mask row, so a drawn run never spans two rows
            boolean newRowInMask = b && i % width == 0;

            // width is never zero here, because the constructor rejects a non-empty mask whose
            // width * height is zero.
            if (b == previous && count < Byte.MAX_VALUE && !newRowInMask) {
                count++;
            } else {
                // RLE
                res[j++] = previous ? count : (byte) -count;

                count = 1;
                previous = b;
            }
        }

        // final RLE for remaining pixel count
        res[j++] = previous ? count : (byte) -count;

        // remove superfluous part of the result byte array
        return ByteArrayUtils.resize(res, j);
    }

    /**
     * Runs longer than 30 are sampled every third pixel and runs of 16 to 30 every second pixel,
     * so a match in a skipped pixel is not found. For example, a 31-pixel run checks 11 pixels.
     */
    private static boolean contains(int[] values, int pos, int length, int value) {
        if (length > 30) {
            var n = pos + length;
            for (int i = pos; i < n; i += 3)
                if (values[i] == value)
                    return true;

            return false;
        }
        if (length > 15) {
            var n = pos + length;
            for (int i = pos; i < n; i += 2)
                if (values[i] == value)
                    return true;

            return false;
        }
        var n = pos + length;
        for (var i = pos; i < n; i++)
            if (values[i] == value)
                return true;
        return false;
    }

    /**
     * Uses the same sampling as contains, so pixels between samples may differ from value without
     * failing the check.
     */
    private static boolean containsOnly(int[] values, int pos, int length, int value) {
        if (length > 30) {
            var n = pos + length;
            for (int i = pos; i < n; i += 3)
                if (values[i] != value)
                    return false;

            return true;
        }
        if (length > 15) {
            var n = pos + length;
            for (int i = pos; i < n; i += 2)
                if (values[i] != value)
                    return false;

            return true;
        }
        var n = pos + length;
        for (var i = pos; i < n; i++)
            if (values[i] != value)
                return false;
        return true;
    }

    private static void fill(int[] values, int pos, int length, int value) {
        var n = pos + length;
        for (var i = pos; i < n; i++)
            values[i] = value;
    }
}

/*
 * Reads an array of byte arrays as one stream without joining them; chunkIndex and pos point at
 * the next byte, and passing a chunk's end moves on to the next chunk. Bulk reads, skip and
 * available each stop at the end of the current chunk, so they can return less than asked. mark
 * and reset save and restore the position and ignore the limit.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.ByteArrayUtils;

public final class ChunkedByteArrayInputStream extends InputStream {

    private final byte[][] chunks;
    private int chunkIndex = 0;
    private int pos = 0;
    private int markChunkIndex = 0;
    private int markPos = 0;

    public ChunkedByteArrayInputStream(final byte[][] chunks) {
        this.chunks = chunks;
        this.pos = 0;
    }

    @Override
    public int read() {
        if (chunkIndex >= chunks.length) {
            return -1;
        }

        final byte[] chunk = chunks[chunkIndex];
        final int res = chunk[pos++] & 0xff;
        if (pos < chunk.length) {
            return res;
        }

        ++chunkIndex;
        pos = 0;
        return res;
    }

    @Override
    public int read(final byte[] buffer, final int pos, int length) {
        ByteArrayUtils.checkArg("buffer", buffer, pos, length);

        if (chunkIndex >= chunks.length) {
            return -1;
        }

        final byte[] chunk = chunks[chunkIndex];

        if (this.pos + length > chunk.length) {
            length = chunk.length - this.pos;
        }

        // Reached only for a zero-length request, because pos never rests at a chunk's end.
        if (length <= 0) {
            return 0;
        }

        System.arraycopy(chunk, this.pos, buffer, pos, length);
        this.pos += length;

        if (this.pos < chunk.length) {
            return length;
        }

        ++chunkIndex;
        this.pos = 0;
        return length;
    }

    @Override
    public long skip(long n) {
        if (n < 0) {
            return 0L;
        }
        if (chunkIndex >= chunks.length) {
            return 0L;
        }

        final byte[] chunk = chunks[chunkIndex];

        if (pos + n > chunk.length) {
            n = chunk.length - pos;
        }

        if (n < 0) {
            return 0;
        }

        pos += (int) n;
        if (pos < chunk.length) {
            return n;
        }

        ++chunkIndex;
        pos = 0;
        return n;
    }

    @Override
    public int available() {
        if (chunkIndex >= chunks.length) {
            return 0;
        }

        return chunks[chunkIndex].length - pos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(final int readAheadLimit) {
        markChunkIndex = chunkIndex;
        markPos = pos;
    }

    @Override
    public void reset() {
        chunkIndex = markChunkIndex;
        pos = markPos;
    }

    @Override
    public void close() throws IOException {
    }

    /**
     * Returns the same array given to the constructor.
     */
    public byte[][] getChunks() {
        return chunks;
    }

    public long size() {
        return ByteArrayUtils.countElements(chunks);
    }
}

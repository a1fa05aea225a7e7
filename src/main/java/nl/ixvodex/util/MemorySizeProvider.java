package nl.ixvodex.util;

/**
 * Implemented by objects that can report an estimate of their own memory footprint.
 */
public interface MemorySizeProvider {
    /**
     * Returns the approximated size of an object in memory.
     */
    long getMemorySize();
}

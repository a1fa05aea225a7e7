package nl.ixvodex.util;

/**
 * Maps an input to an output.
 */
public interface Function<I,O>
{
    public O get(I input);
}

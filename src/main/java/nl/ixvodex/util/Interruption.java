package nl.ixvodex.util;

/**
 * Error that is thrown to interrupt the current thread.
 * An error is thrown instead of {@link InterruptedException} to allow methods to propagate the interruption,
 * without requiring the declaration and handling of this interrupted exception.
 * The interrupted instance should always be caught and rethown.
 */
public final class Interruption extends Error
{

}

package nl.ixvodex.util;

/** Entities can be enabled or disabled. */
public interface Enabled {
    /**
     * Whether this entity is currently enabled.
     */
    boolean isEnabled();
}

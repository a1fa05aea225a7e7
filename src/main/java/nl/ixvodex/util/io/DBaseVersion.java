/*
 * Lists the three file variants the reader recognises, each with an integer code.
 */
package nl.ixvodex.util.io;

public enum DBaseVersion {
    IV(0x3),
    VII(0x7),
    FOX_PRO(0x8);

    private final int version;

    DBaseVersion(final int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}

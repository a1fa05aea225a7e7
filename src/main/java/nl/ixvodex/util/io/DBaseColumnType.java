/*
 * Lists the dBase field types, each with its one-character code and the DBaseVersion it is tied
 * to. getByChar maps a code back to its type.
 */
package nl.ixvodex.util.io;

import nl.ixvodex.util.TextUtils;

public enum DBaseColumnType {

    CHARACTER('C', DBaseVersion.IV),
    NUMERIC('N', DBaseVersion.IV),
    LOGICAL('L', DBaseVersion.IV),
    DATE('D', DBaseVersion.IV),
    TIME_STAMP('@', DBaseVersion.VII),
    DOUBLE('O', DBaseVersion.VII);

    private static final DBaseColumnType[] ALL = DBaseColumnType.class.getEnumConstants();

    private final char ch;
    private final DBaseVersion version;

    DBaseColumnType(char ch, DBaseVersion version) {
        this.ch = ch;
        this.version = version;
    }

    /**
     * Matching ignores case, so 'n' returns NUMERIC. An unknown code returns null rather than
     * throwing.
     */
    public static DBaseColumnType getByChar(char ch) {
        ch = TextUtils.toUpperCase(ch);
        for (DBaseColumnType type : ALL) {
            if (type.ch == ch) {
                return type;
            }
        }
        return null;
    }

    public char getCharId() {
        return ch;
    }

    public DBaseVersion getVersion() {
        return version;
    }

}

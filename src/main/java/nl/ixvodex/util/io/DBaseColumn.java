/*
 * Describes one field of a dBase record: its name, type, byte offset within the record, byte
 * length and decimal count. It also holds the power-of-ten scale derived from the decimals, an
 * optional integer storage type, and an optional string dictionary. Instances are created only
 * within the package, and the constructor's assertions state the allowed combinations. Looking up
 * a dictionary index builds a string-to-index map on first use. Static helpers add up and compare
 * lengths across column arrays.
 */
package nl.ixvodex.util.io;

import nl.ixvodex.util.IntValueMap;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.NumberType;

/**
 * All fields except the lazily built lookup map are final, so a column never changes after
 * construction.
 */
public final class DBaseColumn {

    public static final DBaseColumn[] EMPTY_ARRAY = new DBaseColumn[0];

    private final Object parent;
    private final String name;
    private final DBaseColumnType type;
    private final int pos;
    private final int length;
    private final int decimals;
    private final long scale;
    private final NumberType intType;
    private final String[] dictionary;
    private IntValueMap<String> dictionaryLookup = null;

    /**
     * The assertions encode the layout rules and are checked only when assertions are enabled.
     * They require a length of 1 to 255, and with an integer type a length equal to that type's
     * size. A dictionary needs an integer type and the CHARACTER type. LOGICAL fields must be 1
     * byte, DOUBLE and TIME_STAMP 8, and DATE 8 unless it is stored as an integer.
     */
    DBaseColumn(Object parent, String name, DBaseColumnType type, int pos, int length, int decimals, NumberType intType, String[] dictionary) {
        assert parent == null || parent instanceof DBaseFileReader || parent instanceof DBaseFileWriter;
        assert name != null;
        assert !name.isEmpty();
        assert type != null;
        assert pos >= 0;
        assert length >= 1;
        assert length <= 255;
        assert decimals >= 0;
        assert intType != null || decimals < length;
        assert intType == null || intType.isInteger();
        assert intType == null || intType.getSize() == length;
        assert dictionary == null || intType != null;
        assert dictionary == null || type == DBaseColumnType.CHARACTER;
        assert dictionary == null || dictionary.length > 0;
        assert type != DBaseColumnType.LOGICAL || length == 1;
        assert type != DBaseColumnType.DOUBLE || length == 8;
        assert type != DBaseColumnType.DATE || length == 8 || intType != null;
        assert type != DBaseColumnType.TIME_STAMP || length == 8;
        this.parent = parent;
        this.name = name;
        this.type = type;
        this.pos = pos;
        this.length = length;
        this.decimals = decimals;
        // For example, 2 decimals give a scale of 100.
        scale = MathUtils.exp10Long(decimals);
        this.intType = intType;
        this.dictionary = dictionary;
    }

    /**
     * Copies a column under a new parent and position, sharing the same dictionary array. That
     * sharing keeps the reference check in isBinaryTransferable true between the copy and the
     * source.
     */
    DBaseColumn(Object parent, int pos, DBaseColumn column) {
        assert parent instanceof DBaseFileReader || parent instanceof DBaseFileWriter;
        this.parent = parent;
        this.pos = pos;
        this.name = column.name;
        this.type = column.type;
        this.length = column.length;
        this.decimals = column.decimals;
        this.scale = column.scale;
        this.intType = column.intType;
        this.dictionary = column.dictionary;
    }

    public Object getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public DBaseColumnType getType() {
        return type;
    }

    public int getPos() {
        return pos;
    }

    public int getLength() {
        return length;
    }

    public int getDecimals() {
        return decimals;
    }

    public long getScale() {
        return scale;
    }

    public NumberType getIntType() {
        return intType;
    }

    public String getDictionaryString(int index) {
        // Throws for an index outside the dictionary, and for any index when the column has no
        // dictionary.
        return dictionary[index];
    }

    int getDictionaryIndex(String text) {
        // Returns -1 when the text is not in the dictionary.
        return getDictionaryLookup().get(text, -1);
    }

    private IntValueMap<String> getDictionaryLookup() {
        IntValueMap<String> res = dictionaryLookup;
        if (res != null) {
            return res;
        }
        // Sizes the map for a 0.75 load factor. For example, 6 entries give ceil(8.0) = 8 slots.
        res = new IntValueMap<String>(MathUtils.ceil(dictionary.length / 0.75));
        for (int i = 0; i < dictionary.length; i++) {
            int existing = res.put(dictionary[i], i, -1);
            if (existing != -1) {
                // Duplicates are detected only here, on the first lookup, not when the column is
                // constructed.
                throw new IllegalArgumentException("Duplicate found in dictionary " + name);
            }
        }
        dictionaryLookup = res;
        return res;
    }

    public int getDictionarySize() {
        if (dictionary == null) {
            return 0;
        }
        return dictionary.length;
    }

    /**
     * Sums the field lengths of the given columns, which is 0 for an empty array.
     */
    public static int getTotalLength(DBaseColumn[] columns) {
        int res = 0;
        for (DBaseColumn column : columns) {
            res += column.length;
        }
        return res;
    }

    public static int getMaximumNameLength(DBaseColumn[] columns) {
        int res = 0;
        for (DBaseColumn column : columns) {
            int length = column.name.length();
            // Because the comparison is >=, an empty array yields 0.
            if (length >= res) {
                res = length;
            }
        }
        return res;
    }

    public static int getMaximumLength(DBaseColumn[] columns) {
        int res = 0;
        for (DBaseColumn column : columns) {
            int length = column.length;
            if (length >= res) {
                res = length;
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isBinaryTransferable(DBaseColumn column) {
        if (type != column.type) {
            return false;
        }
        if (length != column.length) {
            return false;
        }
        if (intType != column.intType) {
            return false;
        }
        if (decimals != column.decimals) {
            return false;
        }
        // Dictionaries are compared by reference. Two columns whose dictionaries have equal
        // contents but are separate arrays are therefore not binary transferable.
        return dictionary == column.dictionary;
    }

}

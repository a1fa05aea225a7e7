/*
 * Helpers for column-oriented jagged byte arrays, in which each non-null column holds one byte per
 * row. A null column behaves as a column of all zeros. ByteArrayUtils.EMPTY_JAGGED_ARRAY is a
 * shared marker that most methods recognise by identity and return or skip unchanged. The copy and
 * resize helpers keep the pattern of null and non-null columns, and the equality helpers compare
 * rows under the rule that null means zero.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.ByteArrayUtils;

final class FlagSourceUtils {
  private FlagSourceUtils() {
  }

  /**
   * Null columns stay null in the result. Each non-null column gets a fresh array of newCapacity
   * holding the rows from firstRow onward, as filled by ByteArrayUtils.copyOfRange.
   */
  static byte[][] copyOfRows(final byte[][] columns, final int firstRow, final int rowCount, final int newCapacity) {
    // The shared marker is returned itself rather than a copy.
    if (columns == ByteArrayUtils.EMPTY_JAGGED_ARRAY) return ByteArrayUtils.EMPTY_JAGGED_ARRAY;
    final byte[][] res = new byte[columns.length][];
    for (int i = 0; i < res.length; i++) {
      byte[] column = columns[i];
      if (column != null)
        res[i] = ByteArrayUtils.copyOfRange(column, firstRow, rowCount, newCapacity);
    }
    return res;
  }

  /**
   * Replaces each non-null column in place inside the given outer array, so callers keep using the
   * same outer array reference.
   */
  static void resizeRowCount(final byte[][] columns, final int rowCount) {
    if (columns == ByteArrayUtils.EMPTY_JAGGED_ARRAY) return;
    for (int i = 0; i < columns.length; i++) {
      byte[] column = columns[i];
      if (column != null)
        columns[i] = ByteArrayUtils.resize(column, rowCount);
    }
  }

  /**
   * Writes 0 into the row of each non-null column, which counts as the same value a null column
   * implies.
   */
  static void clearRow(final byte[][] columns, final int row) {
    if (columns == ByteArrayUtils.EMPTY_JAGGED_ARRAY) return;
    for (byte[] column : columns)
      if (column != null)
        column[row] = 0;
  }

  /**
   * dstColumns must have a non-null column wherever srcColumns does, with room for dstRow. Columns
   * that are null in the source, and any destination columns beyond the source's length, are left
   * untouched.
   */
  static void copyRow(final byte[][] srcColumns, final int srcRow, final byte[][] dstColumns, final int dstRow) {
    if (srcColumns == ByteArrayUtils.EMPTY_JAGGED_ARRAY) return;
    for (int i = 0; i < srcColumns.length; i++) {
      byte[] srcColumn = srcColumns[i];
      if (srcColumn != null)
        dstColumns[i][dstRow] = srcColumn[srcRow];
    }
  }

  static void copyRows(final byte[][] columns, final int srcStartRow, final int destStartRow, final int rowCount) {
    for (final byte[] array : columns)
      if (array != null)
        ByteArrayUtils.arraycopy(array, srcStartRow, array, destStartRow, rowCount);
  }

  /**
   * The result mirrors the template's null and non-null pattern, with every new column zero-filled
   * at the given capacity.
   */
  static byte[][] createEmpty(final byte[][] template, final int capacity) {
    if (template == ByteArrayUtils.EMPTY_JAGGED_ARRAY) return ByteArrayUtils.EMPTY_JAGGED_ARRAY;
    final byte[][] res = new byte[template.length][];
    for (int i = 0; i < res.length; i++)
      if (template[i] != null)
        res[i] = new byte[capacity];
    return res;
  }

  /**
   * Compares column by column up to the larger column count. A missing or null column counts as
   * all zeros, so {null} equals {{0,0}} over two rows.
   */
  static boolean rowsEquals(final byte[][] aColumns, final int aFirstRow, final int aRowCount, final byte[][] bColumns, final int bFirstRow, final int bRowCount) {
    if (aRowCount != bRowCount) return false;

    // Different row counts were already rejected above. Two markers hold no columns and so are
    // equal.
    if (aColumns == ByteArrayUtils.EMPTY_JAGGED_ARRAY && bColumns == ByteArrayUtils.EMPTY_JAGGED_ARRAY)
      return true;

    assert aColumns != null;
    assert bColumns != null;

    final int n = Math.max(aColumns.length, bColumns.length);
    for (int i = 0; i < n; i++) {
      final byte[] aFlagSources = i < aColumns.length ? aColumns[i] : null;
      final byte[] bFlagSources = i < bColumns.length ? bColumns[i] : null;
      if (!equals(aFlagSources, aFirstRow, aRowCount, bFlagSources, bFirstRow, bRowCount)) return false;
    }
    return true;
  }

  /**
   * A null array counts as zeros over the range. For example, with a null and b = {0,0,5},
   * positions 0 and length 2 give true, but length 3 gives false because of the 5.
   */
  static boolean equals(final byte[] a, final int aPos, final int aLength, final byte[] b, final int bPos, final int bLength) {
    if (aLength != bLength) return false;
    if (a == null && b == null) return true;

    // The same array at the same offset is equal to itself without scanning.
    if (a == b && aPos == bPos) return true;

    if (a == null) return ByteArrayUtils.count(b, bPos, bLength, (byte) 0) == bLength;
    if (b == null) return ByteArrayUtils.count(a, aPos, aLength, (byte) 0) == aLength;
    int i = aPos;
    int j = bPos;
    final int n = aPos + aLength;
    // The lengths are already equal, so j stays within b as long as b holds bLength bytes from
    // bPos.
    while (i < n) {
      if (a[i] != b[j]) return false;
      i++;
      j++;
    }
    return true;
  }

  /**
   * Compares a single row across all columns. A column that is absent or null reads as 0, so
   * arrays of different widths can still compare equal.
   */
  static boolean rowEquals(byte[][] a, int aRow, byte[][] b, int bRow) {
    if (a == ByteArrayUtils.EMPTY_JAGGED_ARRAY && b == ByteArrayUtils.EMPTY_JAGGED_ARRAY) return true;
    final int n = Math.max(a.length, b.length);
    for (int i = 0; i < n; i++) {
      final byte[] aSources = i < a.length ? a[i] : null;
      final byte[] bSources = i < b.length ? b[i] : null;
      final byte aSource = aSources == null ? 0 : aSources[aRow];
      final byte bSource = bSources == null ? 0 : bSources[bRow];
      if (aSource != bSource) return false;
    }
    return true;
  }

}

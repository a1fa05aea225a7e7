/*
 * Formats numbers by looking each one up in a fixed table of labels built from two parallel
 * arrays, so only values given to the constructor produce a real label. Parsing is not supported.
 */
package nl.ixvodex.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

public class LabelNumberFormat extends NumberFormat {

    private final Map labels;

    /**
     * Both arrays must be non-null and of equal length; entry i of values is paired with entry i
     * of labels. A repeated value keeps the label given last, because the later put replaces the
     * earlier one.
     */
    public LabelNumberFormat(final double[] values, final String[] labels) {
        if (values == null)
            throw new IllegalArgumentException("values == null");
        if (labels == null)
            throw new IllegalArgumentException("labels == null");
        if (values.length != labels.length)
            throw new IllegalArgumentException("values.length != labels.length");
        // Keys are boxed Doubles, so lookups use Double.equals: 0.0 and -0.0 are different keys.
        this.labels = new HashMap(values.length);
        for (int i = 0; i < values.length; i++)
            this.labels.put(new Double(values[i]), labels[i]);
    }

    public Number parse(final String source, final ParsePosition parsePosition) {
        throw new UnsupportedOperationException();
    }

    public StringBuffer format(final double number, final StringBuffer toAppendTo, final FieldPosition pos) {
        // A value with no label makes get return null, and StringBuffer.append then writes the
        // text "null". The FieldPosition argument is ignored.
        return toAppendTo.append(this.labels.get(new Double(number)));
    }

    public StringBuffer format(final long number, final StringBuffer toAppendTo, final FieldPosition pos) {
        // The long is widened to double before lookup, so format(3L) finds the label stored for
        // 3.0.
        return toAppendTo.append(this.labels.get(new Double(number)));
    }

}

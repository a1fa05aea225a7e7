/*
 * A Date whose toString formats its millisecond time with the FastDateFormat given to the
 * constructor.
 */
package nl.ixvodex.util;

import java.util.Date;

public class FormattedDate extends Date
{
    private final FastDateFormat dateFormat;

    public FormattedDate(FastDateFormat dateFormat, long date)
    {
        super(date);
        this.dateFormat = dateFormat;
    }

    public String toString()
    {
        return dateFormat.format(getTime());
    }
}

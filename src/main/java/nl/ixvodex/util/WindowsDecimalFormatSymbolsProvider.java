/*
 * Supplies one shared DecimalFormatSymbols object, built at class load from UK symbols, with its
 * decimal and grouping separators replaced by the Windows user-default locale's values. Those
 * values are read through a native GetLocaleInfoA call from kernel32. getInstance returns that
 * same object for any requested locale. getAvailableLocales offers only the JVM default locale,
 * and only when its variant is "windows". getLocaleInfo creates the native handle on first use,
 * and the static initializer clears it once both values are read.
 */
package nl.ixvodex.util;

import java.text.DecimalFormatSymbols;
import java.text.spi.DecimalFormatSymbolsProvider;
import java.util.Locale;

/** {@link DecimalFormatSymbolsProvider} that uses Windows locale. */
public class WindowsDecimalFormatSymbolsProvider extends DecimalFormatSymbolsProvider {

    /**
     * Fields not overridden below keep their UK values, and every caller of getInstance receives
     * this same object.
     */
    private static final DecimalFormatSymbols WINDOWS_DECIMAL_FORMAT_SYMBOLS = new DecimalFormatSymbols(Locale.UK);

    private static final int MAX_LEN = 255;
    private static final int LOCALE_USER_DEFAULT = 0x400;
    private static final int LOCALE_DECIMAL = 14;
    private static final int LOCALE_THOUSAND = 15;
    private static final int LOCALE_GROUPING = 16;
    private static NativeFunction apiGetLocaleInfo;

    static {
        String decimal = getLocaleInfo(LOCALE_DECIMAL);
        // A separator is a single char, so any result of another length leaves the UK separator in
        // place.
        if (decimal.length() == 1)
            WINDOWS_DECIMAL_FORMAT_SYMBOLS.setDecimalSeparator(decimal.charAt(0));

        String thousand = getLocaleInfo(LOCALE_THOUSAND);
        if (thousand.length() == 1)
            WINDOWS_DECIMAL_FORMAT_SYMBOLS.setGroupingSeparator(thousand.charAt(0));

        // the native function is only needed during initialization
        apiGetLocaleInfo = null;
    }

    @Override
    public DecimalFormatSymbols getInstance(Locale locale) {
        return WINDOWS_DECIMAL_FORMAT_SYMBOLS;
    }

    @Override
    public Locale[] getAvailableLocales() {
        Locale locale = Locale.getDefault();
        // The comparison with "windows" is done by TextUtils.equals; any other variant yields an
        // empty array.
        if (!TextUtils.equals(locale.getVariant(), "windows"))
            return new Locale[0];
        return new Locale[] { locale };
    }

    private static String getLocaleInfo(int type) {
        if (apiGetLocaleInfo == null)
            apiGetLocaleInfo = new NativeFunction("kernel32", "GetLocaleInfoA");

        // The buffer holds MAX_LEN plus one characters, while only MAX_LEN is passed as the size
        // the native call may fill.
        StringBuffer res = new StringBuffer(MAX_LEN + 1);
        int err = apiGetLocaleInfo.invokeInt(
                new Integer(LOCALE_USER_DEFAULT),
                new Integer(type),
                res,
                new Integer(MAX_LEN));
        // A zero result means the native call failed; thrown during static initialization, this
        // stops the class from loading.
        if (err == 0)
            throw new RuntimeException("getLocaleInfo:" + err);

        return res.toString();
    }

    // TEST //////////////////////////////////////////////////////////////////

    public static DecimalFormatSymbols getWindowsDecimalFormatSymbolsForUnitTest() {
        return WINDOWS_DECIMAL_FORMAT_SYMBOLS;
    }

}

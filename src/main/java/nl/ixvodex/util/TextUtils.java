package nl.ixvodex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

public final class TextUtils {
	/**
	 * Every entry is an exact double; 1e22 is the largest power of ten a double holds exactly. So
	 * one multiply or divide by an entry rounds only once.
	 */
	private static final double[] EXP10 = {
			1e0, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10, 1e11,
			1e12, 1e13, 1e14, 1e15, 1e16, 1e17, 1e18, 1e19, 1e20, 1e21, 1e22
	};

	/**
	 * Decimal separator of the default locale; the String parse methods accept it besides '.'.
	 */
	private static volatile char decimalSeparator = readDecimalSeparator();

	private TextUtils() {
	}

	/**
	 * Uses the FORMAT category of the default locale, the one number formatting uses.
	 */
	private static char readDecimalSeparator() {
		return DecimalFormatSymbols.getInstance(Locale.getDefault(Locale.Category.FORMAT)).getDecimalSeparator();
	}

	/**
	 * Re-reads the decimal separator after the default locale (or its provider) has changed.
	 */
	public static void resetDecimalSeparator() {
		decimalSeparator = readDecimalSeparator();
	}

	public static boolean equals(final String a, final String b) {
		return Objects.equals(a, b);
	}

	public static String defaultIfNull(final String text, final String defaultText) {
		return text == null ? defaultText : text;
	}

	public static String toString(final int value) {
		return Integer.toString(value);
	}

	public static String toString(final long value) {
		return Long.toString(value);
	}

	/**
	 * 1 gives "1st", 2 "2nd", 3 "3rd", 4 "4th", and 11, 12 and 13 give "11th", "12th" and "13th".
	 */
	public static String toOrdinalString(final int value) {
		// % keeps the sign, hence abs. E.g. -11 gives "-11th", 111 gives "111th" and 21 gives
		// "21st".
		final int abs = Math.abs(value % 100);
		if (abs >= 11 && abs <= 13) return value + "th";
		switch (abs % 10) {
			case 1:
				return value + "st";
			case 2:
				return value + "nd";
			case 3:
				return value + "rd";
			default:
				return value + "th";
		}
	}

	public static char toLowerCase(final char ch) {
		// ASCII fast path; other ASCII chars are returned unchanged, and only non-ASCII chars go
		// to Character.
		if (ch >= 'A' && ch <= 'Z') return (char) (ch + ('a' - 'A'));
		if (ch < 128) return ch;
		return Character.toLowerCase(ch);
	}

	public static char toUpperCase(final char ch) {
		if (ch >= 'a' && ch <= 'z') return (char) (ch - ('a' - 'A'));
		if (ch < 128) return ch;
		return Character.toUpperCase(ch);
	}

	/**
	 * True when the text holds no lower case letter; digits, '_' and other non-letters do not count.
	 */
	public static boolean isAllUpperCase(final String text) {
		for (int i = 0, n = text.length(); i < n; i++) {
			// Empty text gives true.
			if (Character.isLowerCase(text.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * True when the text contains at least one Han (Chinese) character.
	 */
	public static boolean isChinese(final String text) {
		if (text == null) return false;
		for (int i = 0, n = text.length(); i < n; ) {
			// Walks by code point so Han characters outside the BMP, stored as surrogate pairs,
			// are found.
			final int codePoint = text.codePointAt(i);
			if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) return true;
			i += Character.charCount(codePoint);
		}
		return false;
	}

	/**
	 * FNV-1a hash over the UTF-16 bytes (low byte first) of the text; the same on every JVM and run.
	 */
	public static int hash32(final String text) {
		// 32-bit FNV-1a offset basis; 0x01000193 is the FNV prime. Multiplication wraps modulo
		// 2^32 by design.
		int h = 0x811c9dc5;
		for (int i = 0, n = text.length(); i < n; i++) {
			final char ch = text.charAt(i);
			// Low byte then high byte, the high one even when it is 0, so this equals FNV-1a over
			// the UTF-16LE bytes.
			h ^= ch & 0xff;
			h *= 0x01000193;
			h ^= ch >>> 8;
			h *= 0x01000193;
		}
		return h;
	}

	public static int countChar(final String text, final char ch) {
		int res = 0;
		for (int i = 0, n = text.length(); i < n; i++) {
			if (text.charAt(i) == ch) res++;
		}
		return res;
	}

	public static boolean startsWithIgnoreCase(final String text, final String prefix) {
		if (text == null) return false;
		// regionMatches gives false when the prefix is longer than the text.
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWithIgnoreCase(final String text, final String suffix) {
		if (text == null) return false;
		final int pos = text.length() - suffix.length();
		if (pos < 0) return false;
		return text.regionMatches(true, pos, suffix, 0, suffix.length());
	}

	/**
	 * @return the first position at or after fromIndex where the search text starts, ignoring case, or -1
	 */
	public static int indexOfIgnoreCase(final String text, final String search, final int fromIndex) {
		final int searchLength = search.length();
		// n is the last start at which the search text still fits. A negative fromIndex counts as
		// 0.
		for (int i = Math.max(0, fromIndex), n = text.length() - searchLength; i <= n; i++) {
			if (text.regionMatches(true, i, search, 0, searchLength)) return i;
		}
		return -1;
	}

	/**
	 * Replaces every occurrence of the literal search text (no regular expression).
	 */
	public static String replaceAll(final String text, final String search, final String replacement) {
		// An empty search would match between every pair of chars, so the text is returned
		// unchanged.
		if (search.isEmpty()) return text;
		int pos = text.indexOf(search);
		// When search is absent, the same instance is returned.
		if (pos == -1) return text;
		final StringBuilder res = new StringBuilder(text.length() + 16);
		int start = 0;
		do {
			res.append(text, start, pos);
			res.append(replacement);
			// The search resumes after the match, so matches never overlap and a replacement is
			// never searched again. Replacing "aa" by "a" in "aaaa" gives "aa".
			start = pos + search.length();
			pos = text.indexOf(search, start);
		} while (pos != -1);
		res.append(text, start, text.length());
		return res.toString();
	}

	public static String string(final char ch, final int count) {
		// A negative count throws NegativeArraySizeException.
		final char[] chars = new char[count];
		Arrays.fill(chars, ch);
		return new String(chars);
	}

	/**
	 * @return the first length chars, or the whole text when it is shorter
	 */
	public static String left(final String text, final int length) {
		// A negative length throws from substring.
		if (text.length() <= length) return text;
		return text.substring(0, length);
	}

	/**
	 * @return the text before the first ch, or null when the text has no ch
	 */
	public static String leftFrom(final String text, final char ch) {
		final int pos = text.indexOf(ch);
		if (pos == -1) return null;
		return text.substring(0, pos);
	}

	/**
	 * @return the text after the first ch, or null when the text has no ch
	 */
	public static String rightFrom(final String text, final char ch) {
		final int pos = text.indexOf(ch);
		if (pos == -1) return null;
		return text.substring(pos + 1);
	}

	/**
	 * Text between the first start and the next end after it; up to the end of the text when end
	 * does not follow, null when start is absent.
	 */
	public static String getTextBetween(final String text, final String start, final String end) {
		final int startPos = text.indexOf(start);
		if (startPos == -1) return null;
		final int pos = startPos + start.length();
		final int endPos = text.indexOf(end, pos);
		if (endPos == -1) return text.substring(pos);
		return text.substring(pos, endPos);
	}

	/**
	 * Text between the first open char and its matching close char (nested pairs are skipped, so
	 * "f(a(b), c)" gives "a(b), c"); up to the end of the text when unclosed, null when open is absent.
	 */
	public static String getTextBetweenChars(final String text, final char open, final char close) {
		final int startPos = text.indexOf(open);
		if (startPos == -1) return null;
		int level = 0;
		// When open and close are the same char, the close test comes first, so the next
		// occurrence ends the text.
		for (int i = startPos + 1, n = text.length(); i < n; i++) {
			final char ch = text.charAt(i);
			if (ch == close) {
				if (level == 0) return text.substring(startPos + 1, i);
				level--;
			} else if (ch == open) {
				level++;
			}
		}
		return text.substring(startPos + 1);
	}

	public static String padLeft(final String text, final int length, final char ch) {
		final int n = length - text.length();
		// Longer text is returned whole, not cut to length.
		if (n <= 0) return text;
		return string(ch, n) + text;
	}

	public static String padRight(final String text, final int length, final char ch) {
		final int n = length - text.length();
		if (n <= 0) return text;
		return text + string(ch, n);
	}

	/**
	 * @return null for null or blank text, else the trimmed text
	 */
	public static String trimToNull(final String text) {
		if (text == null) return null;
		final String res = text.trim();
		return res.isEmpty() ? null : res;
	}

	/**
	 * Trims every non-null element in place.
	 */
	public static void trimElements(final String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) array[i] = array[i].trim();
		}
	}

	/**
	 * Trims every element in place; blank elements become null.
	 */
	public static void trimElementsToNull(final String[] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = trimToNull(array[i]);
		}
	}

	/////////////////////////////////////////// split and join ///////////////////////////////////////////////////////

	/**
	 * Splits on every separator and keeps empty parts, so "a,,b," gives {"a", "", "b", ""}.
	 * A space separator is the exception: runs of spaces count as one and leading or trailing
	 * spaces are ignored, so " a  b " gives {"a", "b"}.
	 */
	public static String[] split(final String text, final char separator) {
		return split(text, separator, '\0');
	}

	/**
	 * Like split(String, char), but a separator between quote chars is part of the text. The quotes
	 * are removed, and a doubled quote inside quotes gives one quote char, so with ',' and '"'
	 * {@code a,"b,""c""",d} gives {"a", "b,\"c\"", "d"}. Quote '\0' means no quoting.
	 */
	public static String[] split(final String text, final char separator, final char quote) {
		final ArrayList<String> res = new ArrayList<>();
		final StringBuilder part = new StringBuilder();
		// Only a space separator drops empty parts. For any other separator, empty text gives one
		// empty part.
		final boolean skipEmpty = separator == ' ';
		boolean quoted = false;
		boolean hadQuote = false;
		for (int i = 0, n = text.length(); i < n; i++) {
			final char ch = text.charAt(i);
			if (quote != '\0' && ch == quote) {
				// Inside quotes a doubled quote is a literal quote. Any other quote toggles
				// quoting and is removed, so a"b"c gives "abc".
				if (quoted && i + 1 < n && text.charAt(i + 1) == quote) {
					part.append(quote);
					i++;
				} else {
					quoted = !quoted;
					// Remembers that the part was quoted, so "" is kept as an empty part even with
					// a space separator.
					hadQuote = true;
				}
				continue;
			}
			if (ch == separator && !quoted) {
				if (!skipEmpty || part.length() > 0 || hadQuote) res.add(part.toString());
				part.setLength(0);
				hadQuote = false;
				continue;
			}
			part.append(ch);
		}
		// The part after the last separator is always added, so "a," gives {"a", ""}.
		if (!skipEmpty || part.length() > 0 || hadQuote) res.add(part.toString());
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Splits on whitespace; empty words are left out.
	 */
	public static String[] splitToWords(final String text) {
		final ArrayList<String> res = new ArrayList<>();
		final int n = text.length();
		int i = 0;
		while (i < n) {
			while (i < n && Character.isWhitespace(text.charAt(i))) i++;
			final int start = i;
			while (i < n && !Character.isWhitespace(text.charAt(i))) i++;
			if (i > start) res.add(text.substring(start, i));
		}
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Splits on every char in delimiters; empty words are left out.
	 */
	public static String[] splitToWords(final String text, final String delimiters) {
		final ArrayList<String> res = new ArrayList<>();
		final int n = text.length();
		int i = 0;
		while (i < n) {
			while (i < n && delimiters.indexOf(text.charAt(i)) != -1) i++;
			final int start = i;
			while (i < n && delimiters.indexOf(text.charAt(i)) == -1) i++;
			if (i > start) res.add(text.substring(start, i));
		}
		return res.toArray(new String[res.size()]);
	}

	public static String join(final Object[] array, final char separator) {
		return join(array, separator, '\0');
	}

	public static String join(final Collection<?> collection, final char separator) {
		return join(collection.toArray(), separator, '\0');
	}

	public static String join(final Collection<?> collection, final char separator, final char quote) {
		return join(collection.toArray(), separator, quote);
	}

	/**
	 * The reverse of split(String, char, char): an element holding the separator or the quote (or,
	 * with a space separator, an empty one) is put between quotes with its quotes doubled.
	 * Quote '\0' means no quoting.
	 */
	public static String join(final Object[] array, final char separator, final char quote) {
		final StringBuilder res = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) res.append(separator);
			// String.valueOf turns a null element into "null".
			final String element = String.valueOf(array[i]);
			// With a space separator an empty element is quoted, because split would otherwise
			// drop it.
			if (quote != '\0' && (element.indexOf(separator) != -1 || element.indexOf(quote) != -1 || separator == ' ' && element.isEmpty())) {
				res.append(quote);
				for (int j = 0, n = element.length(); j < n; j++) {
					final char ch = element.charAt(j);
					if (ch == quote) res.append(quote);
					res.append(ch);
				}
				res.append(quote);
			} else {
				res.append(element);
			}
		}
		return res.toString();
	}

	public static String join(final Object[] array, final String separator) {
		final StringBuilder res = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) res.append(separator);
			res.append(array[i]);
		}
		return res.toString();
	}

	/////////////////////////////////////////// numbers ///////////////////////////////////////////////////////////////

	/**
	 * Number of decimal digits of the absolute value, without sign; 0 gives 1.
	 */
	public static int getNumberOfDigits(final long value) {
		// Math.abs(Long.MIN_VALUE) stays negative, so its 19 digits are returned directly.
		if (value == Long.MIN_VALUE) return 19;
		long abs = Math.abs(value);
		int res = 1;
		while (abs >= 10) {
			abs /= 10;
			res++;
		}
		return res;
	}

	/**
	 * Number of digits after the decimal separator (up to an exponent); 0 when there is no separator.
	 */
	public static int getNumberOfDecimals(final String text, final char decimalSeparator) {
		final int pos = text.indexOf(decimalSeparator);
		if (pos == -1) return 0;
		int res = 0;
		for (int i = pos + 1, n = text.length(); i < n; i++) {
			final char ch = text.charAt(i);
			// Counting stops at the first non-digit, so "1.25E3" gives 2.
			if (ch < '0' || ch > '9') break;
			res++;
		}
		return res;
	}

	/**
	 * Decimals needed to write values that are multiples of the resolution: 1 or more gives 0, 0.1
	 * gives 1, 0.25 gives 2. Integer.MAX_VALUE when unknown (NaN, 0, negative) or no decimal
	 * count up to 18 fits.
	 */
	public static int getMaxNumberOfDecimalsFromResolution(final float valueResolution) {
		// !(x > 0) also catches NaN.
		if (!(valueResolution > 0f)) return Integer.MAX_VALUE;
		if (valueResolution >= 1f) return 0;
		for (int i = 1; i <= 18; i++) {
			// The float is widened first, so 0.1f scales to 1.0000000149…; the relative tolerance
			// of 1e-5 absorbs that error and gives 1.
			final double scaled = valueResolution * EXP10[i];
			if (Math.abs(scaled - Math.rint(scaled)) <= scaled * 1e-5) return i;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * The step implied by the digits written in the text, e.g. "12" gives 1, "1.25" gives 0.01,
	 * "1.50" gives 0.01 and "2.5E3" gives 100.
	 */
	public static float getValueResolution(final char[] chars, final int pos, final int length, final char decimalSeparator) {
		int decimals = 0;
		boolean afterSeparator = false;
		int exponent = 0;
		for (int i = pos, end = pos + length; i < end; i++) {
			final char ch = chars[i];
			if (ch == decimalSeparator) {
				afterSeparator = true;
			} else if (ch == 'e' || ch == 'E') {
				exponent = parseExponent(chars, null, i + 1, end);
				break;
			} else if (afterSeparator && ch >= '0' && ch <= '9') {
				decimals++;
			}
		}
		final int exp10 = exponent - decimals;
		// Beyond the table Math.pow is used; the float cast turns very large results into infinity
		// and very small ones into 0.
		if (exp10 >= 0) return (float) (exp10 < EXP10.length ? EXP10[exp10] : Math.pow(10, exp10));
		return (float) (-exp10 < EXP10.length ? 1d / EXP10[-exp10] : Math.pow(10, exp10));
	}

	/**
	 * Like Double.parseDouble, but also accepts the decimal separator of the default locale.
	 */
	public static double parseDouble(final String text) {
		if (text == null) throw new NumberFormatException("null");
		try {
			// The standard parse comes first; the locale separator is tried only after it fails.
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			final String localText = toPointSeparator(text);
			if (localText == null) throw e;
			return Double.parseDouble(localText);
		}
	}

	/**
	 * Like Float.parseFloat, but also accepts the decimal separator of the default locale.
	 */
	public static float parseFloat(final String text) {
		if (text == null) throw new NumberFormatException("null");
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			final String localText = toPointSeparator(text);
			if (localText == null) throw e;
			return Float.parseFloat(localText);
		}
	}

	public static int parseInt(final String text) {
		if (text == null) throw new NumberFormatException("null");
		// Trims first, unlike Integer.parseInt, so " 7 " gives 7.
		return Integer.parseInt(text.trim());
	}

	/**
	 * @return the parsed value, or defaultValue when the text is null or no number
	 */
	public static double tryParseDouble(final String text, final double defaultValue) {
		if (text == null) return defaultValue;
		try {
			return parseDouble(text);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String toPointSeparator(final String text) {
		final char separator = decimalSeparator;
		// No rewrite when the separator is '.', absent, or the text also holds a '.', so "1.234,5"
		// is left to fail.
		if (separator == '.' || text.indexOf(separator) == -1 || text.indexOf('.') != -1) return null;
		return text.replace(separator, '.');
	}

	/**
	 * Parses the text without creating objects in the common case (at most 15 significant digits,
	 * exponent within 22); other text goes through Double.parseDouble.
	 * @throws NumberFormatException when the text is no number
	 */
	public static double parseDouble(final char[] chars, final int pos, final int length, final char decimalSeparator) {
		return parseDouble(chars, null, pos, length, decimalSeparator);
	}

	/**
	 * Same as parseDouble(char[], int, int, char) for ASCII bytes.
	 */
	public static double parseDouble(final byte[] bytes, final int pos, final int length, final char decimalSeparator) {
		return parseDouble(null, bytes, pos, length, decimalSeparator);
	}

	private static int charAt(final char[] chars, final byte[] bytes, final int i) {
		// Masking keeps bytes 128..255 from turning negative.
		return chars != null ? chars[i] : bytes[i] & 0xff;
	}

	private static double parseDouble(final char[] chars, final byte[] bytes, final int pos, final int length, final char decimalSeparator) {
		int start = pos;
		int end = pos + length;
		while (start < end && charAt(chars, bytes, start) <= ' ') start++;
		while (end > start && charAt(chars, bytes, end - 1) <= ' ') end--;

		int i = start;
		boolean negative = false;
		if (i < end) {
			final int ch = charAt(chars, bytes, i);
			if (ch == '-' || ch == '+') {
				negative = ch == '-';
				i++;
			}
		}
		long mantissa = 0;
		int significantDigits = 0;
		int digits = 0;
		int decimals = 0;
		boolean afterSeparator = false;
		int exponent = 0;
		boolean fast = true;
		for (; i < end; i++) {
			final int ch = charAt(chars, bytes, i);
			if (ch >= '0' && ch <= '9') {
				digits++;
				if (afterSeparator) decimals++;
				// Leading zeros are not significant, so "0.000123" counts 3 significant digits and
				// 6 decimals.
				if (mantissa == 0 && ch == '0') continue;
				// 15 digits stay below 2^53, so the mantissa is an exact double. A 16th digit
				// sends the text to the slow path.
				if (++significantDigits > 15) {
					fast = false;
					break;
				}
				mantissa = mantissa * 10 + (ch - '0');
			} else if (ch == decimalSeparator && !afterSeparator) {
				afterSeparator = true;
			} else if ((ch == 'e' || ch == 'E') && digits > 0) {
				// A trailing "e", as in "1e", is not a number.
				if (i + 1 == end) throw numberFormatException(chars, bytes, pos, length);
				exponent = parseExponent(chars, bytes, i + 1, end);
				i = end;
				break;
			} else {
				fast = false;
				break;
			}
		}
		// Text without digits, like "" or "-", fails here. "NaN" and "Infinity" already left the
		// fast path at their first letter.
		if (fast && digits == 0) throw numberFormatException(chars, bytes, pos, length);
		final int exp10 = exponent - decimals;
		// mantissa and 10^|exp10| are both exact, so the result is rounded once. E.g. "1.25" is
		// 125 / 1e2.
		if (fast && exp10 >= -22 && exp10 <= 22) {
			// Negating after the division keeps "-0" as -0.0, as Double.parseDouble gives it.
			final double res = exp10 >= 0 ? mantissa * EXP10[exp10] : mantissa / EXP10[-exp10];
			return negative ? -res : res;
		}

		// slow path: NaN, Infinity, many digits or a large exponent
		final char[] text = new char[end - start];
		for (int j = start; j < end; j++) {
			final int ch = charAt(chars, bytes, j);
			// The caller's separator becomes '.' so Double.parseDouble accepts it.
			text[j - start] = ch == decimalSeparator ? '.' : (char) ch;
		}
		return Double.parseDouble(new String(text));
	}

	/**
	 * Parses [+-]digits from chars or bytes; an exponent out of int range is clipped to ±9999.
	 */
	private static int parseExponent(final char[] chars, final byte[] bytes, final int pos, final int end) {
		int i = pos;
		boolean negative = false;
		if (i < end) {
			final int ch = charAt(chars, bytes, i);
			if (ch == '-' || ch == '+') {
				negative = ch == '-';
				i++;
			}
		}
		// A sign without digits is not an exponent.
		if (i == end) throw numberFormatException(chars, bytes, pos, end - pos);
		int res = 0;
		for (; i < end; i++) {
			final int ch = charAt(chars, bytes, i);
			if (ch < '0' || ch > '9') throw numberFormatException(chars, bytes, pos, end - pos);
			// Growth stops once the value reaches 9999, so it stays below 100 000 and cannot
			// overflow int. Such an exponent already gives 0 or infinity for a double.
			if (res < 9999) res = res * 10 + (ch - '0');
		}
		return negative ? -res : res;
	}

	private static NumberFormatException numberFormatException(final char[] chars, final byte[] bytes, final int pos, final int length) {
		// ISO-8859-1 maps each byte to the char of the same code.
		final String text = chars != null ? new String(chars, pos, length) : new String(bytes, pos, length, StandardCharsets.ISO_8859_1);
		return new NumberFormatException("For input string: \"" + text + '"');
	}

	/**
	 * Fixed-point text of the value as it is written by Float.toString, rounded half up to
	 * maxDecimals, with trailing zeros removed down to minDecimals; e.g. 1.5f with (0, 0) gives
	 * "2", with (1, 1) "1.5", 1.25f with (0, 3) "1.25". NaN and infinity give "NaN", "Infinity"
	 * and "-Infinity".
	 * @param buffer scratch space for building the text; a longer one is made when it is too short
	 */
	public static String format(final float value, final char decimalSeparator, final int minDecimals, final int maxDecimals, final char[] buffer) {
		// Rounding starts from the shortest digits of Float.toString, so 2.675f is "2.675" and
		// rounds to "2.68" with 2 decimals.
		final String plain = toPlainString(value, Math.max(minDecimals, maxDecimals));
		final int length = getFormattedLength(plain, minDecimals);
		// The buffer is reused only when it is long enough; null is accepted.
		final char[] chars = buffer != null && buffer.length >= length ? buffer : new char[length];
		for (int i = 0; i < length; i++) {
			final char ch = plain.charAt(i);
			chars[i] = ch == '.' ? decimalSeparator : ch;
		}
		return new String(chars, 0, length);
	}

	/**
	 * Writes format(value, '.', minDecimals, maxDecimals, ..) as ASCII bytes at dst[pos].
	 * @return the position after the last written byte
	 */
	public static int format(final byte[] dst, final int pos, final float value, final int minDecimals, final int maxDecimals) {
		final String plain = toPlainString(value, Math.max(minDecimals, maxDecimals));
		final int length = getFormattedLength(plain, minDecimals);
		for (int i = 0; i < length; i++) {
			// plain holds only ASCII chars, so each cast keeps the char. dst must have room for
			// the full text.
			dst[pos + i] = (byte) plain.charAt(i);
		}
		return pos + length;
	}

	/**
	 * @return the value rounded half up to maxDecimals, as plain text with exactly maxDecimals decimals
	 */
	private static String toPlainString(final float value, final int maxDecimals) {
		// value != value is true only for NaN.
		if (value != value || Float.isInfinite(value)) return Float.toString(value);
		// Float.toString may write an exponent, e.g. "1.0E10"; toPlainString writes the value
		// without one.
		return new BigDecimal(Float.toString(value)).setScale(Math.max(0, maxDecimals), RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * @return the length of the plain text without the trailing zeros beyond minDecimals
	 */
	private static int getFormattedLength(final String plain, final int minDecimals) {
		final int pointPos = plain.indexOf('.');
		if (pointPos == -1) return plain.length();
		int length = plain.length();
		// A negative minDecimals counts as 0.
		final int minLength = pointPos + 1 + Math.max(0, minDecimals);
		while (length > minLength && plain.charAt(length - 1) == '0') length--;
		// The point is dropped when no decimals remain, so "2.0" with minDecimals 0 gives "2".
		if (length == pointPos + 1) length--;
		return length;
	}
}

package yuku.perekammp3.filelog.time;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateParser;
import org.apache.commons.lang3.time.FastDatePrinter;

/**
 * Pairs a printer and a parser built from the same pattern, time zone and locale.
 */
public class FastDateFormat extends Format {
	/**
	 * Shared by all threads; getInstance() obtains instances through it rather than calling a
	 * constructor directly.
	 */
	private static final FormatCache CACHE = new FastDateFormatCache();

	private final FastDatePrinter printer;
	private final FastDateParser parser;

	/**
	 * Gets a formatter instance using the specified pattern and locale.
	 *
	 * @param pattern {@link java.text.SimpleDateFormat} compatible pattern
	 * @param locale  The locale used during the find operation
	 * @return a pattern based date/time formatter
	 */
	public static FastDateFormat getInstance(final String pattern, final Locale locale) {
		// Passes a null time zone, which the cache replaces with the default zone.
		return (FastDateFormat) CACHE.getInstance(pattern, null, locale);
	}

	/**
	 * Create a formatter using the specified pattern, optionally
	 * using any override for the timezone or locale.
	 *
	 * @param pattern {@link java.text.SimpleDateFormat} compatible pattern
	 * @param timeZone time zone to use, not null
	 * @param locale optional locale override, or {@code null} for the default locale
	 */
	protected FastDateFormat(final String pattern, final TimeZone timeZone, final Locale locale) {
		this(pattern, timeZone, locale, null);
	}

	/**
	 * Create a formatter using the specified pattern, optionally
	 * using any override for the timezone or locale.
	 *
	 * @param pattern {@link java.text.SimpleDateFormat} compatible pattern
	 * @param timeZone time zone to use, not null
	 * @param locale optional locale override, or {@code null} for the default locale
	 * @param centuryStart optional century start passed to the parser, or {@code null}
	 */
	protected FastDateFormat(final String pattern, final TimeZone timeZone, final Locale locale, final Date centuryStart) {
		printer = new FastDatePrinter(pattern, timeZone, locale) {};
		parser = new FastDateParser(pattern, timeZone, locale, centuryStart) {};
	}

	/**
	 * <p>Formats an object to produce a string.</p>
	 *
	 * @param obj  The object to format
	 * @param toAppendTo  The buffer to append to
	 * @param pos  The position
	 * @return The buffer from the printer
	 */
	@Override
	public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
		return printer.format(obj, toAppendTo, pos);
	}

	/**
	 * <p>Formats a milliseconds value.</p>
	 *
	 * @param millis  The date to format
	 * @return The formatted value
	 */
	public String format(final long millis) {
		// Formats raw epoch millis, as FileLog does with System.currentTimeMillis().
		return printer.format(millis);
	}

	/**
	 * Parses a string to produce a date.
	 *
	 * @param source A String whose beginning should be parsed.
	 * @param pos A ParsePosition object with index and error index information.
	 * @return A Date parsed from the string.
	 */
	@Override
	public Object parseObject(final String source, final ParsePosition pos) {
		return parser.parse(source, pos);
	}

	/**
	 * Compares two objects for equality.
	 *
	 * @param object  The object to compare to
	 * @return {@code true} if equal
	 */
	@Override
	public boolean equals(final Object object) {
		// Equality and hashCode depend only on the printer. The parser is ignored, so formats that
		// differ only in century start compare equal.
		if (! (object instanceof FastDateFormat)) {
			return false;
		}
		final FastDateFormat other = (FastDateFormat) object;
		return printer.equals(other.printer);
	}

	/**
	 * Returns a hashcode compatible with equals.
	 *
	 * @return a hashcode compatible with equals
	 */
	@Override
	public int hashCode() {
		return printer.hashCode();
	}

	/**
	 * Gets a debugging string version of this formatter.
	 *
	 * @return a debugging string
	 */
	@Override
	public String toString() {
		// For example, FastDateFormat[yyyy_MM_dd_HH_mm_ss_SSS,en_US,...] followed by the zone ID.
		return "FastDateFormat[" + printer.getPattern() + "," + printer.getLocale() + "," + printer.getTimeZone().getID() + "]";
	}
}

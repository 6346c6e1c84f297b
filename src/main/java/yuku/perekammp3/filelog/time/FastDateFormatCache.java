package yuku.perekammp3.filelog.time;

import java.text.Format;
import java.util.Locale;
import java.util.TimeZone;

/**
 * {@link FormatCache} that produces {@link FastDateFormat} instances.
 */
final class FastDateFormatCache extends FormatCache {
	@Override
	protected Format createInstance(final String pattern, final TimeZone timeZone, final Locale locale) {
		return createFastDateFormat(pattern, timeZone, locale);
	}

	/**
	 * Creates a FastDateFormat.
	 *
	 * @param pattern SimpleDateFormat compatible format
	 * @param timeZone time zone to use
	 * @param locale locale to use
	 * @return FastDateFormat object
	 */
	protected FastDateFormat createFastDateFormat(final String pattern, final TimeZone timeZone, final Locale locale) {
		// Uses the three-argument constructor, so the parser always gets a null century start.
		return new FastDateFormat(pattern, timeZone, locale);
	}
}

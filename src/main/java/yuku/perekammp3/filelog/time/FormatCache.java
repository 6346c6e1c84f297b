package yuku.perekammp3.filelog.time;

import java.text.Format;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Cache of Format instances keyed by pattern, time zone and locale. A null time zone or locale
 * means the default one.
 */
abstract class FormatCache<F extends Format> {
	private final ConcurrentMap<List<Object>, F> instanceCache = new ConcurrentHashMap<>(7);

	public F getInstance(final String pattern, TimeZone timeZone, Locale locale) {
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		final List<Object> key = Arrays.<Object>asList(pattern, timeZone, locale);
		F format = instanceCache.get(key);
		if (format == null) {
			format = createInstance(pattern, timeZone, locale);
			// another thread may have put the same key meanwhile; keep the first one
			final F previous = instanceCache.putIfAbsent(key, format);
			if (previous != null) {
				format = previous;
			}
		}
		return format;
	}

	protected abstract F createInstance(String pattern, TimeZone timeZone, Locale locale);
}

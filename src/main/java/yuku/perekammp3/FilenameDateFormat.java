/*
 * Gives each thread its own SimpleDateFormat for the yyyyMMdd-HHmmss file-name timestamp, with US
 * digits.
 */
package yuku.perekammp3;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class FilenameDateFormat extends ThreadLocal<SimpleDateFormat> { 
	@Override
	protected SimpleDateFormat initialValue() {
		return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
	}
}

/*
 * Keeps one case-insensitive matcher per thread, built from
 * RecordSettings.FileType.allExtensionsPattern(); callers reset it with an extension and test for
 * a full match.
 */
package yuku.perekammp3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yuku.perekammp3.model.RecordSettings;

final class ExtensionMatcher extends ThreadLocal<Matcher> {
	@Override
	protected Matcher initialValue() {
		Pattern toRemove = Pattern.compile(
		RecordSettings.FileType.allExtensionsPattern(), Pattern.CASE_INSENSITIVE);
		
		return toRemove.matcher("");
	}
}

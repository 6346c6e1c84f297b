/*
 * Gives each thread its own case-insensitive matcher for whole names of the form recording-, eight
 * digits, a dash, six digits, a dot, then any extension accepted by allExtensionsPattern().
 */
package yuku.perekammp3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yuku.perekammp3.model.RecordSettings;

final class OriginalTimestampMatcher extends ThreadLocal<Matcher> {
	@Override
	protected Matcher initialValue() {
		Pattern recordingNamePattern = Pattern.compile(
		"recording-[0-9]{8}-[0-9]{6}" +
		"\\." +
		"(?:" + RecordSettings.FileType.allExtensionsPattern() + ")", Pattern.CASE_INSENSITIVE);
		
		return recordingNamePattern.matcher("");
	}
}

package yuku.perekammp3.util;

import android.os.Build;

import java.util.List;

import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;

public class FiletypeUiUtil {
	/**
	 * Removes all unsupported filetypes in this system. They will be removed from both values and keys lists simultaneously.
	 * @param values display values, parallel to keys
	 * @param keys filetype pref values
	 */
	public static void filterSupportedFiletypes(List<?> values, List<? extends CharSequence> keys) {
		// aac is never available
		int i;
		// Each removal uses the same index in both lists, keeping them parallel; a key not present
		// is skipped. Both lists must support remove.
		i = keys.indexOf(RecordSettings.FileType.aac.prefValue);
		if (i >= 0) {
			keys.remove(i);
			values.remove(i);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			i = keys.indexOf(RecordSettings.FileType.m4a.prefValue);
			if (i >= 0) {
				keys.remove(i);
				values.remove(i);
			}
		}

		if (!AppConfig.get().canChooseMp3()) {
			i = keys.indexOf(RecordSettings.FileType.mp3.prefValue);
			if (i >= 0) {
				keys.remove(i);
				values.remove(i);
			}
		}
	}
}

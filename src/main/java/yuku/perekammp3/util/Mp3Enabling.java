/*
 * Shows a dialog offering to turn on MP3 recording and shows it again until one of its two buttons
 * is pressed. Either button records in Preferences that the question was asked; the positive one
 * also calls enableMp3 and makes mp3 the chosen file type. onAnswered, when not null, runs once
 * after the answered dialog is dismissed.
 */
package yuku.perekammp3.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.R;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;

public class Mp3Enabling {
	public static void askMp3enabling(final Activity activity, final Runnable onAnswered) {
		// A fresh flag per call, set only by the button callbacks, which is how onDismiss tells a
		// button answer from a dismissal by other means.
		final AtomicBoolean answered = new AtomicBoolean();
		new MaterialDialog.Builder(activity)
			.content("You can enable MP3 recording if:\n\n"
				+ "\u2022 You have previously purchased Example Apps' Hi-Q MP3 Voice Recorder, or\n"
				+ "\u2022 Your country has no MP3 patents registered (see mp3licensing.com)")
			.positiveText("Enable MP3")
			.callback(new MaterialDialog.ButtonCallback() {
				@Override public void onPositive(MaterialDialog dialog) {
					answered.set(true);
					Preferences.setBoolean(Prefkey.mp3enablingAsked, true);
					
					AppConfig.get().enableMp3();
					Preferences.setString(activity.getString(R.string.pref_filetype_key), RecordSettings.FileType.mp3.prefValue);
				}
				@Override public void onNegative(MaterialDialog dialog) {
					answered.set(true);
					Preferences.setBoolean(Prefkey.mp3enablingAsked, true);
				}
			})
			.negativeText("Not Now")
			.dismissListener(new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface dialog) {
					if (answered.get()) {
						if (onAnswered != null) {
							onAnswered.run();
						}
					} else {
						// not answered yet, try again, recursively
						askMp3enabling(activity, onAnswered);
					}
				}
			})
			.show();
	}
}

/*
 * Builds the listeners and summary setup helpers for the app's settings screens. They cover
 * sharing device info, hiding or exposing recordings to the media scanner with a `.nomedia` file,
 * screen orientation, the notification starter package, recording during calls, testing and
 * overriding the sample rate, choosing the storage folder, list and gain summaries, and a stereo
 * capability test. Several change listeners return false to reject the change, then set the
 * checkbox themselves from a dialog's positive button or a test result. Slow work runs on a plain
 * thread or an `AsyncTask` behind a non-cancelable indeterminate progress dialog, and results
 * return to the UI thread.
 */
package yuku.perekammp3.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.annotation.SuppressLint;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserActivity;
import yuku.filechooser.FolderChooserActivity.FolderChooserRoot;
import yuku.filechooser.FolderChooserConfig;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.SettingsCommonActivity;
import yuku.perekammp3.ac.ShareActivity;
import yuku.perekammp3.ac.base.BaseActivityCommonUtil;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.widget.GainPreference;

/**
 * Holds only static members and nested anonymous or local classes; nothing in it reads instance
 * state.
 */
public abstract class SettingsCommonUtil {
	/**
	 * Log tag passed to every `AppLog` call in this class, including those inside the anonymous
	 * and local classes.
	 */
	static final String TAG = SettingsCommonUtil.class.getSimpleName();

	/**
	 * request code for the activity result of ShareActivity for sending device info email
	 */
	public static final int REQCODE_send_device_info_share = 8001;

	/**
	 * Click listener that prepares an e-mail with the device info and the app log attached, and shares it.
	 */
	public static Preference.OnPreferenceClickListener getSendDeviceInfo_click(final Activity activity) {
		// Shows the progress dialog before starting the worker thread, so the screen stays blocked
		// while the log attachment and body are generated; returns true to mark the click as
		// handled.
		return preference -> {
			final MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.content(R.string.loading)
				.cancelable(false)
				.progress(true, 0) // indeterminate
				.show();

			// Generating the attachment and body runs off the UI thread, and only starting the
			// share activity is posted back with `runOnUiThread`.
			new Thread() {
				@Override public void run() {
					// prepare attachment
					final File attachment = DeviceInfoEmail.generateAppLogAttachment();
					final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
					builder.addEmailTo("help@app.example");
					builder.setSubject(activity.getString(R.string.sett_bantuan_kirim_email_subject));
					builder.setType("message/rfc822");
					builder.setText(DeviceInfoEmail.generateBody());
					// When `generateAppLogAttachment` returns null, the email is still built with
					// the text body and no stream.
					if (attachment != null) {
						builder.addStream(Uri.fromFile(attachment));
					}
					final Intent intent = builder.getIntent();

					dialog.dismiss();

					activity.runOnUiThread(() -> {
						// The chosen share target's result arrives in the calling activity's
						// `onActivityResult` under `REQCODE_send_device_info_share`.
						activity.startActivityForResult(ShareActivity.createIntent(intent, activity.getString(R.string.menuact_share)), REQCODE_send_device_info_share);
					});
				}
			}.start();

			return true;
		};
	}

	/**
	 * Listener of the preference value change. Should be used with the listener to ScanMedia check box preference.
	 *
	 * @return true to allow to click, false to reject the click.
	 */
	public static Preference.OnPreferenceChangeListener getScanMediaEnabled_change(final Activity activity) {
		// Unchecking is rejected at first (`keinginan` becomes false) and only applied if the user
		// confirms in the dialog; checking is applied at once. Values that are not Boolean pass
		// through with true.
		return (preference, o) -> {
			boolean keinginan = true;

			if (o instanceof Boolean) {
				boolean nilaiBaru = (Boolean) o;
				if (!nilaiBaru) {
					// turned to unchecked

					// show warning
					new MaterialDialog.Builder(activity)
						.content(R.string.sett_scan_media_title_scan_media_enabled)
						.positiveText(R.string.set_yes)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override public void onPositive(MaterialDialog dialog) {
								// `setChecked` stores the value without going through the change
								// listener, so this confirmation does not re-enter the listener.
								CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
								checkBoxPreference.setChecked(false);
								mediaScanSetEnabled(activity, false);
							}
						})
						.negativeText(R.string.no)
						.show();

					// Returning false keeps the box checked while the dialog is open; the positive
					// callback above does the actual change.
					keinginan = false;
				} else {
					// turned to checked
					mediaScanSetEnabled(activity, true);
				}
			}
			return keinginan;
		};
	}

	/**
	 * Call this function to actually create the .nomedia file or delete it.
	 */
	/*package*/ static void mediaScanSetEnabled(final Activity activity, final boolean enable) {
		// Shown first and dismissed through `runOnUiThread` at the end of the worker thread, in
		// both the enable and the disable branch.
		final MaterialDialog dialog = new MaterialDialog.Builder(activity)
			.content(R.string.loading)
			.cancelable(false)
			.progress(true, 0) // indeterminate
			.show();

		new Thread() {
			@Override public void run() {
				File tempatRekaman = U.getRecordingDir();
				File fileNomedia = new File(tempatRekaman, ".nomedia");

				// `listFiles` yields null when the directory cannot be listed; the filter keeps
				// only names for which `RecordSettings.FileType.guess` returns non-null.
				File[] filerekaman = tempatRekaman.listFiles((dir, filename) -> RecordSettings.FileType.guess(filename) != null);

				// The null case becomes an empty array, so the scan, the where clause and the
				// query guard below all see zero paths. For example, three recognised files give a
				// three-element array of absolute paths.
				String[] pathsFilerekaman = filerekaman != null? new String[filerekaman.length]: new String[0];
				if(filerekaman != null) for (int i = 0; i < filerekaman.length; i++) {
					File aFilerekaman = filerekaman[i];
					pathsFilerekaman[i] = aFilerekaman.getAbsolutePath();
				}

				// Enabling deletes `.nomedia` (the delete result is ignored) and then asks
				// `MediaScannerConnection` to index each recording path, with no MIME types and no
				// completion callback.
				if (enable) {
					if (fileNomedia.exists()) {
						// delete the file
						//noinspection ResultOfMethodCallIgnored
						fileNomedia.delete();
					}

					// scan files !
					MediaScannerConnection.scanFile(activity, pathsFilerekaman, null, null);
				} else {
					// Disabling creates `.nomedia` if it is absent, then deletes the existing
					// MediaStore audio rows for these files so they disappear from media apps
					// without waiting for a rescan.
					if (!fileNomedia.exists()) {
						// create the file
						try {
							//noinspection ResultOfMethodCallIgnored
							fileNomedia.createNewFile();
						} catch (IOException e) {
							// A failed create is only logged; removing the MediaStore rows still
							// goes ahead.
							AppLog.e(TAG, "Failed to create .nomedia", e);
							// proceed
						}
					}

					// remove from media scanner
					final String[] projection = {
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.TITLE,
					};

					// Builds one `DATA=?` term per path joined by ` OR `, so the placeholders line
					// up one to one with `pathsFilerekaman`, which is passed as the selection
					// arguments. For example, two paths give `DATA=? OR DATA=?` with two
					// arguments.
					StringBuilder whereClause = new StringBuilder();
					for (String fileRekaman : pathsFilerekaman) {
						if (whereClause.length() > 0) {
							whereClause.append(" OR ");
						}
						whereClause.append(MediaStore.Audio.Media.DATA + "=?");
					}

					// an empty selection would match every audio item, so only query when there are recordings
					if (pathsFilerekaman.length > 0) {
						final ContentResolver resolver = activity.getContentResolver();
						// Only rows whose data path exactly equals one of the recording paths
						// match; `query` may return null, which the check below handles by
						// skipping deletion.
						final Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, whereClause.toString(), pathsFilerekaman, null);

						if (cursor != null) {
							final int COLUMN_ID = cursor.getColumnIndex(MediaStore.Audio.Media._ID);

							try {
								// Each matching row is deleted through its id appended to the
								// external audio content URI.
								while (cursor.moveToNext()) {
									final long id = cursor.getInt(COLUMN_ID);

									final Uri itemUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
									resolver.delete(itemUri, null, null);
								}
							} finally {
								// Closes the cursor even if a delete throws.
								cursor.close();
							}
						}
					}
				}

				activity.runOnUiThread(dialog::dismiss);
			}
		}.start();
	}

	/**
	 * Applies the new orientation setting to the activity immediately and always returns true, so
	 * the value is saved; values that are not Boolean are saved without being applied.
	 */
	public static Preference.OnPreferenceChangeListener getAlwaysPortrait_change(final Activity activity) {
		return (preference, o) -> {
			if (o instanceof Boolean) {
				final boolean alwaysPortrait = (Boolean) o;
				BaseActivityCommonUtil.applyAlwaysPortraitOrientationSetting(activity, alwaysPortrait);
			}
			return true;
		};
	}

	/**
	 * An anonymous class is used instead of a lambda so the listener can keep `sn` between calls.
	 */
	public static Preference.OnPreferenceChangeListener getNotificationStarter_change(final Activity activity) {
		return new Preference.OnPreferenceChangeListener() {
			public static final String NOTIFICATION_STARTER_PACKAGE_NAME = "com.brivador.notification_starter.app";
			// The snackbar shown by the last enabling change, kept so that the next accepted
			// change can dismiss it.
			Snackbar sn;

			@Override public boolean onPreferenceChange(Preference preference, Object o) {
				// if the notification starter app is installed, don't let the change be applied, and offer to uninstall it
				if (o instanceof Boolean) {
					final PackageManager pm = activity.getPackageManager();

					boolean isInstalled;
					// `getPackageInfo` throws `NameNotFoundException` when the package is absent,
					// so the catch is the normal not-installed path even though it is logged as an
					// error.
					try {
						pm.getPackageInfo(NOTIFICATION_STARTER_PACKAGE_NAME, 0);
						isInstalled = true;
					} catch (PackageManager.NameNotFoundException e) {
						AppLog.e(TAG, "package manager name not found", e);
						isInstalled = false;
					}

					// While the package is installed, every change is rejected, and confirming the
					// dialog starts `ACTION_DELETE` with a `package:` URI for that package.
					if (isInstalled) {
						new MaterialDialog.Builder(activity)
							.content(R.string.sett_ns_title_notification_starter_enabled)
							.positiveText(R.string.set_yes)
							.callback(new MaterialDialog.ButtonCallback() {
								@Override public void onPositive(MaterialDialog dialog) {
									Intent intent = new Intent(Intent.ACTION_DELETE);
									intent.setData(Uri.parse("package:" + NOTIFICATION_STARTER_PACKAGE_NAME));
									activity.startActivity(intent);
								}
							})
							.negativeText(R.string.no)
							.show();

						// do not apply changes
						return false;
					}

					// do apply changes
					final boolean newValue = (boolean) o;

					{ // signal to the app that the settings have changed
						// Sent for both true and false values, but only once the package is known
						// to be absent.
						Intent i = new Intent("yuku.mp3recorder.notification_starter.action.ENABLED_CHANGE");
						activity.sendBroadcast(i);
					}

					// also, we can now safely remove the snackbar (if it exists)
					final Snackbar sn_it = sn;
					// Dismissing the earlier snackbar first keeps at most one indefinite snackbar
					// from this listener on screen.
					if (sn_it != null) {
						sn_it.dismiss();
					}

					// after above, show an indefinite snackbar
					if (newValue) {
						// Only enabling shows the snackbar; it stays until its action is tapped or
						// the next accepted change dismisses it.
						sn = Snackbar.make(activity.getWindow().getDecorView(), R.string.sett_ns_removal_info, Snackbar.LENGTH_INDEFINITE);
						// The action reads the field `sn` when it is tapped, which is still this
						// snackbar unless a later change has replaced it.
						sn.setAction(R.string.set_yes, v -> sn.dismiss());
						// Lets the snackbar text wrap to five lines when its `TextView` is found.
						TextView tv = V.get(sn.getView(), R.id.snackbar_text);
						if (tv != null) {
							tv.setMaxLines(5);
						}
						sn.show();
					}

					return true;
				}

				// Values that are not Boolean are accepted without the package check or the
				// broadcast.
				return true;
			}
		};
	}

	/**
	 * Shows dialog asking whether to record during calls; if user is sure, the change to pref will be
	 * done, else it's not. Returns true to allow CheckBoxPreference, false otherwise.
	 */
	public static Preference.OnPreferenceChangeListener getRecordDuringPhoneCalls_change(final Activity activity) {
		// The opposite of the media scan listener: turning on needs confirmation and is rejected
		// at first, while turning off is accepted immediately.
		return (preference, o) -> {
			if (o instanceof Boolean) {
				boolean nilaiBaru = (Boolean) o;
				if (nilaiBaru) {
					// turned to ticked!
					new MaterialDialog.Builder(activity)
						.content(R.string.sett_rec_during_calls_title)
						.positiveText(R.string.set_yes)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override public void onPositive(MaterialDialog dialog) {
								CheckBoxPreference c = (CheckBoxPreference) preference;
								// The only place the `true` value gets applied, and only after the
								// user confirms.
								c.setChecked(true);
							}
						})
						.negativeText(R.string.no)
						.show();

					return false;
				}
			}
			return true;
		};
	}

	/**
	 * Tests which sample rates can be recorded with, then lets the user pick one to override the sample rate.
	 */
	public static Preference.OnPreferenceClickListener getOverrideSampleRate_click(final SettingsCommonActivity activity) {
		return preference -> {
			final RecordService rekamService = activity.getRekamService();

			if (rekamService != null) {
				// The test only runs when getRecordingState returns 1. Any other value shows the refusal
				// dialog instead. A null service makes the click do nothing.
				if (RecordServiceHelper.getRecordingState(rekamService) != 1) {
					new MaterialDialog.Builder(activity)
						.content(R.string.sett_stereo_fail_not_recording)
						.positiveText(R.string.set_yes)
						.show();
				} else {
					final MaterialDialog dialog = new MaterialDialog.Builder(activity)
						.content(R.string.sett_testing)
						.cancelable(false)
						.progress(true, 0) // indeterminate
						.show();

					// `doInBackground` fills the two parallel lists and `onPostExecute` reads them
					// on the UI thread afterwards, so the lists are never used from both threads
					// at once.
					new AsyncTask<Void, Void, Void>() {
						final List<Integer> option_values = new ArrayList<>();
						final List<String> option_labels = new ArrayList<>();

						@Override protected Void doInBackground(Void... params) {
							// Index 0 is always the value 0 with the default label, so the list is
							// never empty even when every test fails.
							option_values.add(0);
							option_labels.add(activity.getString(R.string.sett_sample_rate_default));
							// The call order sets the option order. Each rate is appended only
							// when `tesRekam` returns 0, so on a device where only 48000 works the
							// options are [0, 48000].
							coba(44100, "44 kHz");
							coba(48000, "48 kHz");
							coba(22050, "22 kHz");
							return null;
						}

						@Override protected void onPostExecute(Void result) {
							dialog.dismiss();

							// If the stored value is not among the options (for example 22050
							// stored but that test failed), `selected` stays -1 and no item is
							// preselected.
							final int current = Preferences.getInt(activity.getString(R.string.pref_overrideSampleRate_key), 0);
							int selected = -1;
							for (int i = 0; i < option_values.size(); i++) {
								if (option_values.get(i) == current) {
									selected = i;
									break;
								}
							}

							new MaterialDialog.Builder(activity)
								.title(R.string.sett_override_sample_rate_title)
								.items(option_labels.toArray(new String[option_labels.size()]))
								.itemsCallbackSingleChoice(selected, (chooser, view, which, text) -> {
									// `which` indexes both lists the same way, so the stored value
									// matches the label the user tapped.
									if (which >= 0) {
										Preferences.setInt(activity.getString(R.string.pref_overrideSampleRate_key), option_values.get(which));
									}
									return true;
								})
								.show();
						}

						// adds the sample rate to the options if a test recording with it succeeds
						private void coba(int samplerate, String label) {
							// Logs the result code for each rate; only code 0 adds the option.
							int hasil = tesRekam(samplerate);
							AppLog.d(TAG, "tesRekam " + samplerate + " menghasilkan " + hasil);
							if (hasil == 0) {
								option_values.add(samplerate);
								option_labels.add(label);
							}
						}

						/**
						 * @return an error code, or 0 if ok
						 */
						private int tesRekam(int samplerate) {
							AppLog.d(TAG, "tesRekam " + samplerate);
							// The test uses the channel configuration from the current
							// preferences, so a rate is offered only if it works with that
							// setting.
							final RecordSettings rs = S.buildRecordSettingsFromPreferences();

							// `getMinBufferSize` returns a negative error code for parameter
							// combinations it rejects, which becomes code 1 here.
							int minBufferSize = AudioRecord.getMinBufferSize(samplerate, rs.channelConfig, AudioFormat.ENCODING_PCM_16BIT);

							if (minBufferSize <= 0) {
								return 1;
							}

							AppLog.d(TAG, "minBufferSize = " + minBufferSize);
							// The buffer is the larger of this byte count and the minimum. For
							// 44100 Hz the count is 88200, so a minimum of 4096 gives `bufferSize`
							// 88200.
							int byteDalamSedetik = samplerate * 2; // 16 bit = 2 byte
							AppLog.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);

							int bufferSize;
							if (byteDalamSedetik < minBufferSize) {
								AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
								bufferSize = minBufferSize;
							} else {
								bufferSize = byteDalamSedetik;
							}

							AudioRecord audioRecord = null;
							try {
								// Codes: 2 means not initialized, 3 means not recording after
								// start, and 4 means the constructor or a call threw
								// `IllegalArgumentException`. The `finally` releases the recorder
								// on every path once it has been created.
								audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, rs.channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
								if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
									return 2;
								}
								audioRecord.startRecording();
								if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
									return 3;
								}

								// bufferSize / 2 shorts equals bufferSize bytes, so one read
								// covers the whole buffer.
								final short[] bufferReadResult = new short[bufferSize / 2];
								audioRecord.read(bufferReadResult, 0, bufferReadResult.length);
								audioRecord.stop();
							} catch (IllegalArgumentException e) {
								return 4;
							} finally {
								if (audioRecord != null) {
									audioRecord.release();
								}
							}

							return 0;
						}
					}.execute();
				}
			}

			return true;
		};
	}

	/**
	 * Start an activity for result that will choose the directory to save all recordings in.
	 *
	 * @param requestCode a request code that shall be passed to {@link Activity#startActivityForResult(Intent, int)}.
	 */
	public static Preference.OnPreferenceClickListener getStorageDir_click(final Activity activity, final int requestCode) {

		// Collects chooser roots for one run. `canons` holds canonical paths already seen, so two
		// paths that resolve to the same directory (for example through a symlink) add at most one
		// root.
		class Helper {
			List<FolderChooserRoot> roots = new ArrayList<>();
			Set<String> canons = new HashSet<>();

			/**
			 * Shorthand for a path that gets the folder's own name as its label instead of the
			 * external storage label.
			 */
			final void tryAddRoot(String path) {
				tryAddRoot(path, false);
			}

			/**
			 * This only gets called after pressing OK, so we need checks to be realtime (i.e. not use
			 * values from last scan)
			 */
			final void tryAddRoot(String path, boolean isExternalStorage) {
				File dir = new File(path);

				String canon;
				try {
					// A path whose canonical form cannot be resolved is dropped without being
					// recorded in `canons`.
					canon = dir.getCanonicalPath();
				} catch (IOException e) {
					AppLog.e(TAG, "Canonical path getting for: " + path + " failed", e);
					return;
				}

				AppLog.d(TAG, "Canon path for: " + path + " is " + canon);
				// The canonical path is recorded before the existence and write tests, so a later
				// path resolving to the same place is skipped even when this one failed those
				// tests.
				if (canons.contains(canon)) {
					// already having the same canon path

				} else {
					canons.add(canon);

					// `/` is added as soon as its canonical path is new, without the existence or
					// write tests, and with 0 as the third argument instead of 1.
					if (U.equals(path, "/")) {
						// this is the root!
						roots.add(new FolderChooserRoot(dir, "Device root /", 0));
						AppLog.d(TAG, "+ Added " + dir + " because it is THE ROOT");

					} else if (!dir.exists()) { // needed for unmounted paths

						// does not exist
						AppLog.d(TAG, "- Did not add " + dir + " because it failed exists()");

					} else if (!dir.canWrite()) {
						AppLog.d(TAG, "- Did not add " + dir + " because it failed canWrite()");
					} else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && FolderChooserActivity.canReallyWrite(activity, dir)<=0) {
						AppLog.d(TAG, "- Did not add " + dir + " because it failed pre-kitkat or canReallyWrite()");

					} else {
						// all tests ok
						String label = isExternalStorage? activity.getString(R.string.sett_storage_dir_label_mount_external_storage): dir.getName();
						// Every root that passes the tests gets 1 as the third argument; the
						// memory card directories below use 3.
						roots.add(new FolderChooserRoot(dir, label, 1));
						AppLog.d(TAG, "+ Added " + dir + " because succeeded all tests");

					}
				}
			}

		}

		return new Preference.OnPreferenceClickListener() {
			// One `Helper` lives as long as the listener, so its lists are reused across clicks
			// and must be cleared each time.
			final Helper helper = new Helper();

			@Override public boolean onPreferenceClick(Preference preference) {
				new MaterialDialog.Builder(activity)
					.title(R.string.storage_dir_choice_dialog_title)
					.content(R.string.storage_dir_choice_dialog_content)
					.positiveText(R.string.set_yes)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						@SuppressLint("SdCardPath")
						public void onPositive(MaterialDialog dialog) {
							// Clearing both collections makes every confirmation rescan from
							// scratch; otherwise roots would pile up and paths seen earlier would
							// be skipped as duplicates.
							helper.roots.clear();
							helper.canons.clear();
							// The probes run in this order, which is also the order of the roots.
							// Primary external storage comes first and is the only one labelled as
							// external storage.
							String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
							helper.tryAddRoot(extStorage, true);
							helper.tryAddRoot(extStorage + "/external_sd");
							helper.tryAddRoot(extStorage + "/sd");
							helper.tryAddRoot("/sdcard2");
							helper.tryAddRoot("/mnt/emmc");
							helper.tryAddRoot("/mnt/sdcard-ext");
							helper.tryAddRoot("/mnt/external1");
							helper.tryAddRoot("/mnt/sdcard2");
							helper.tryAddRoot("/mnt/extSdCard");
							helper.tryAddRoot("/storage/sdcard1");
							helper.tryAddRoot("/mnt/extsd");
							helper.tryAddRoot("/mnt/_ExternalSD");
							helper.tryAddRoot("/storage/external_SD");
							helper.tryAddRoot("/Removable/MicroSD");
							helper.tryAddRoot("/mnt/extern_sd");
							helper.tryAddRoot("/mnt/ext_sd");
							helper.tryAddRoot("/mnt/ext_card");
							helper.tryAddRoot("/mnt/sd");
							helper.tryAddRoot("/ext_card");

							if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
								// using android 4.4+ getExternalFilesDirs
								final File[] external_file_dirs = App.context.getExternalFilesDirs("Recordings");
								if (external_file_dirs != null) {
									for (final File dir : external_file_dirs) {
										if (dir != null) AppLog.d(TAG, "External file dir: " + dir.getAbsolutePath()); else  AppLog.d(TAG, "External file dir: null");
									}

									// because index 0 is always the external storage dir, we only add the second one onwards
									if (external_file_dirs.length > 1) for (int i = 1; i < external_file_dirs.length; i++) {
										final File dir = external_file_dirs[i];

										if (dir != null) {
											helper.roots.add(new FolderChooserRoot(dir, activity.getString(R.string.sett_storage_dir_label_mount_memory_card), 3));
										}
									}
								} else {
									AppLog.d(TAG, "External file dirs is null");
								}
							}

							// Only when the preference allows it, `/` is offered, and it comes
							// after every other root.
							if (Preferences.getBoolean(activity.getString(R.string.pref_storageDirAllowRoot_key), false)) {
								helper.tryAddRoot("/");
							}

							for (FolderChooserRoot root : helper.roots) {
								AppLog.d(TAG, "FolderChooserRoot: " + root.dir.getAbsolutePath());
							}

							final FolderChooserConfig config = new FolderChooserConfig();
							config.showHidden = false;
							config.title = activity.getString(R.string.storage_dir_choice_activity_title);
							config.buttonLabel = activity.getString(R.string.storage_dir_choice_activity_button__use_current_path);
							// The config receives the helper's live list, which the next
							// confirmation clears and refills.
							config.roots = helper.roots;
							config.mustBeWritable = true;
							config.expandRoots = true;
							config.initialDir = U.getDefaultRecordingDir().getAbsolutePath();

							// The chosen folder comes back in `onActivityResult` under the
							// caller's `requestCode`.
							activity.startActivityForResult(FolderChooserActivity.createIntent(App.context, config), requestCode);
						}
					})
					.negativeText(R.string.no)
					.show();

				return true;
			}
		};
	}

	/**
	 * Sets the summary from the template and the current entry label, then keeps it in sync on
	 * each change.
	 */
	public static void minSpaceSummarySetup(final ListPreference listPreference) {
		final String template = listPreference.getContext().getString(R.string.sett_min_space_summary__template);

		listPreference.setSummary(String.format(template, listPreference.getEntry()));
		listPreference.setOnPreferenceChangeListener((changed, o) -> {
			final String key = (String) o;
			// The new value is mapped to its index and then to its label. An index outside the
			// entries (including -1 for an unknown value) leaves the old summary, but the value is
			// still saved because the listener returns true.
			final int index = listPreference.findIndexOfValue(key);
			final CharSequence[] entries = listPreference.getEntries();

			if (index >= 0 && index < entries.length) {
				listPreference.setSummary(String.format(template, entries[index]));
			}
			return true;
		});
	}

	public static void freeSpaceUnitSetup(final ListPreference listPreference) {
		// The value `both` is shown with the `R.string.both` text instead of its entry label, both
		// at setup and on change.
		if ("both".equals(listPreference.getValue())) {
			listPreference.setSummary(listPreference.getContext().getString(R.string.both));
		} else {
			listPreference.setSummary(listPreference.getEntry());
		}

		listPreference.setOnPreferenceChangeListener((changed, o) -> {
			final String key = (String) o;

			if ("both".equals(key)) {
				listPreference.setSummary(listPreference.getContext().getString(R.string.both));
			} else {
				final int index = listPreference.findIndexOfValue(key);
				final CharSequence[] entries = listPreference.getEntries();

				if (index >= 0 && index < entries.length) {
					listPreference.setSummary(entries[index]);
				}
			}
			return true;
		});
	}

	/**
	 * Turning stereo on always returns false; the box is checked only later by a passing test or
	 * by the user accepting the emulated-stereo dialog. Turning it off is accepted, and a null
	 * service rejects the change without any message.
	 */
	public static Preference.OnPreferenceChangeListener getStereo_change(final CheckBoxPreference stereo, final SettingsCommonActivity activity) {
		return (changed, o) -> {
			boolean allowChange = true;

			if (o instanceof Boolean) {
				boolean enableStereo = (Boolean) o;
				if (enableStereo) {
					// only do this test when we enter stereo from mono
					final RecordService rekamService = activity.getRekamService();

					if (rekamService == null) {
						allowChange = false;
					} else {
						// As with the sample rate test, the recording test runs only when
						// `getRecordingState` returns 1.
						if (RecordServiceHelper.getRecordingState(rekamService) != 1) {
							allowChange = false;
							new MaterialDialog.Builder(activity)
								.content(R.string.sett_stereo_fail_not_recording)
								.positiveText(R.string.set_yes)
								.show();
						} else {
							allowChange = false;

							// ok, we now can can start recording
							final MaterialDialog dialog = new MaterialDialog.Builder(activity)
								.content(R.string.sett_testing)
								.cancelable(false)
								.progress(true, 0) // indeterminate
								.show();

							// The stereo test runs in the background, and `onPostExecute` maps its
							// result code to a dialog or to checking the box.
							new AsyncTask<Void, Void, Integer>() {
								@Override protected Integer doInBackground(Void... params) {
									return tesRekamStereo();
								}

								@SuppressWarnings("ConstantConditions")
								@Override protected void onPostExecute(Integer code) {
									AppLog.d(TAG, "tesRekamStereo menghasilkan " + code);
									dialog.dismiss();

									// Code 12 means every sample read was zero.
									if (code == 12) {
										new MaterialDialog.Builder(activity)
											.content(activity.getString(R.string.sett_stereo_fail_format))
											.positiveText(R.string.set_yes)
											.show();
									} else if (code == 11) {

										// Code 11 means the left and right samples matched in
										// every frame. The user may still accept, and the positive
										// button checks the box.
										final SpannableStringBuilder sb;
										// The message either has no links, or has its web URLs
										// linkified (and the URL spans replaced with the bridge
										// page when `bridge_page_enabled` is set).
										if (AppConfig.get().stereo_warning_nolinks) {
											sb = new SpannableStringBuilder(activity.getString(R.string.sett_stereo_fail_emulated_stereo_presumed_msg2));
										} else {
											sb = new SpannableStringBuilder(activity.getString(R.string.sett_stereo_fail_emulated_stereo_presumed_msg));
											Linkify.addLinks(sb, Linkify.WEB_URLS);
											if (AppConfig.get().bridge_page_enabled) {
												U.replaceUrlSpansWithBridgePage(sb);
											}
										}

										final MaterialDialog dialog = new MaterialDialog.Builder(activity)
											.content(sb)
											.positiveText(R.string.set_yes)
											.callback(new MaterialDialog.ButtonCallback() {
												@Override public void onPositive(MaterialDialog dialog) {
													stereo.setChecked(true);
												}
											})
											.negativeText(R.string.no)
											.show();
										// Makes the links clickable; any exception, such as a
										// missing view, is swallowed and the message stays plain
										// text.
										try {
											TextView textView = (TextView) dialog.findViewById(android.R.id.message);
											textView.setMovementMethod(LinkMovementMethod.getInstance());
										} catch (Exception e) {/*null pointer or no such id */}

									} else if (code == 0) {
										// ok!!
										stereo.setChecked(true);
									} else {
										// Other codes (1 to 6) are shown with the number in the
										// unknown-failure message.
										new MaterialDialog.Builder(activity)
											.content(activity.getString(R.string.sett_stereo_fail_unknown, code))
											.positiveText(R.string.set_yes)
											.show();
									}
								}

								/**
								 * tes merekam dengan stereo ini
								 * @return an error code, or 0 if ok
								 */
								private int tesRekamStereo() {
									final RecordSettings rs = S.buildRecordSettingsFromPreferences();

									// Unlike `tesRekam`, this always uses `CHANNEL_IN_STEREO`
									// together with the sample rate from the preferences.
									int minBufferSize = AudioRecord.getMinBufferSize(rs.samplerate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

									if (minBufferSize <= 0) {
										return 1;
									}

									AppLog.d(TAG, "minBufferSize = " + minBufferSize);
									// Counts two bytes per sample at the sample rate; for example
									// 44100 gives 88200, which is used unless the stereo minimum
									// is larger.
									int byteDalamSedetik = rs.samplerate * 2; // 16 bit = 2 byte
									AppLog.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);

									// minimum buffer size untuk normal operation
									int bufferSize;
									if (byteDalamSedetik < minBufferSize) {
										AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
										bufferSize = minBufferSize;
									} else {
										bufferSize = byteDalamSedetik;
									}

									AudioRecord audioRecord = null;
									try {
										audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rs.samplerate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
										if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
											return 2;
										}
										audioRecord.startRecording();
										if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
											return 3;
										}

										// actually try the input to see if anything is read
										final short[] bufferReadResult = new short[bufferSize / 2 & ~0x1]; // everything is multiple of 2

										// Reads until the buffer is full. A negative read gives 5,
										// and a read of zero after more than ten attempts gives 6;
										// zero reads in the first eleven attempts are tolerated.
										int reading_index = 0;
										int n_tries = 0;
										do {
											int dicoba = audioRecord.read(bufferReadResult, reading_index, bufferReadResult.length - reading_index);
											if (dicoba < 0) return 5;
											if (n_tries > 10 && dicoba == 0) return 6;
											reading_index += dicoba;
											n_tries++;
										} while (reading_index < bufferReadResult.length);

										boolean read_is_silence = true;
										boolean channels_differ = false;

										// Walks interleaved pairs (i is one channel, i+1 the
										// other). Any non-zero sample clears the silence flag, and
										// any pair that differs sets `channels_differ`.
										for (int i = 0; i < bufferReadResult.length; i+=2) {
											if (bufferReadResult[i] != 0 || bufferReadResult[i+1] != 0) {
												read_is_silence = false;
											}
											if (bufferReadResult[i] != bufferReadResult[i+1]) {
												channels_differ = true;
											}
										}

										// Silence is checked first, so an all-zero buffer reports
										// 12 even though its channels are equal too.
										if (read_is_silence) return 12;
										if (!channels_differ) return 11;

										audioRecord.stop();
									} catch (IllegalArgumentException e) {
										return 4;
									} finally {
										if (audioRecord != null) {
											audioRecord.release();
										}
									}

									return 0;
								}

							}.execute();
						}
					}
				}
			}

			return allowChange;
		};
	}

	public static void gainSummarySetup(final GainPreference gainPreference) {
		// The summary is formatted from the stored gain at setup, and from the new value on each
		// change, which is cast to float; the change is always accepted.
		gainPreference.setSummary(GainUiUtil.formatGain(gainPreference.getGain()));
		gainPreference.setOnPreferenceChangeListener((changed, o) -> {
			gainPreference.setSummary(GainUiUtil.formatGain((float) o));
			return true;
		});
	}
}

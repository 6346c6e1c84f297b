/*
 * Builds the listeners that a settings screen attaches to its preferences. Most of them capture
 * the activity they were given. The summary and orientation handlers act at once on the UI thread.
 * The sample-rate probe, the media-scan toggle and the device-info email instead run their slow
 * work on an AsyncTask or a plain Thread, behind a non-cancelable progress dialog, and return to
 * the UI thread to dismiss it or show results. Settings are read and written through Preferences
 * using string-resource keys, and the storage-folder click is handed to StorageDirClickListener.
 */
package yuku.perekammp3.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.PengaturanCommonActivity;
import yuku.perekammp3.ac.base.BaseActivityCommonUtil;
import yuku.perekammp3.sv.RecordService;

public abstract class PengaturanCommonUtil {
	/**
	 * Log tag also used by StorageDirClickListener, which logs under this class's name.
	 */
	static final String TAG = PengaturanCommonUtil.class.getSimpleName();
	
	/** 
	 * EFEK SAMPING: Mengubah summary pref_minSpace secara dinamis.  
	 */
	public static void minSpaceSummarySetup(final ListPreference pref_minSpace) {
		// Read once and captured by the listener below, so every later summary uses the same
		// format with the entry text as its one argument.
		final String pref_minSpace_summary_format = App.context.getString(R.string.pref_minSpace_summary);
		
		{ // set summary pertama 
			// Covers the value current at setup time; the listener below only handles later
			// changes.
			pref_minSpace.setSummary(String.format(pref_minSpace_summary_format, pref_minSpace.getEntry()));
		}
		
		// mengubah summary secara dinamis hanya ketika muncul event perubahan nilai skrg aja
		pref_minSpace.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the stored value string, not its label, so its index is looked up to
				// reach the entry text; an unknown value gives -1 and the summary stays as it was.
				int selectedEntryIndex = pref_minSpace.findIndexOfValue((String) newValue);
				CharSequence[] selectedEntryTexts = pref_minSpace.getEntries();
				if (selectedEntryIndex >= 0 && selectedEntryIndex < selectedEntryTexts.length) {
					pref_minSpace.setSummary(String.format(pref_minSpace_summary_format, selectedEntryTexts[selectedEntryIndex]));
				}
				
				// Returning true lets the preference save the new value whether or not the summary
				// was updated.
				return true;
			}
		});
	}

	public static Preference.OnPreferenceChangeListener getAlwaysPortrait_change(final Activity activity) {
		return new Preference.OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Non-Boolean values are accepted without touching the orientation.
				if (!(newValue instanceof Boolean)) return true;
				boolean newAlwaysPortrait = (Boolean) newValue;
				// The orientation is applied before the preference saves the value, which
				// returning true then allows.
				BaseActivityCommonUtil.applyAlwaysPortraitOrientationSetting(activity, newAlwaysPortrait);
				return true;
			}
		};
	}

	public static Preference.OnPreferenceClickListener getOverrideSampleRate_click(final PengaturanCommonActivity activity) {
		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Without a service the click is consumed and nothing is shown.
				RecordService r = activity.getRekamService();
				if (r == null) return true;
				
				// Only a recording state of exactly 1 lets the test run; any other value shows the
				// refusal dialog instead.
				if (RekamServiceHelper.getMerekam(r) != 1) { // tidak boleh ganti pengaturan jika lagi main
					new AlertDialog.Builder(activity)
						.setTitle(R.string.cant_change_setting)
						.setMessage(R.string.you_cant_change_this_setting_while_recording)
						.setPositiveButton(R.string.ok, null)
						.show();
					return true;
				}

				new AlertDialog.Builder(activity)
					.setMessage(R.string.do_not_change_this_setting_except_when_you_encounter_problems)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Indeterminate, non-cancelable dialog that stays up while the rates
							// are tried; onPostExecute dismisses it.
							final ProgressDialog pd = ProgressDialog.show(activity, null, activity.getString(R.string.testing_titik3), true, false);
							
							new AsyncTask<Void, Void, Void>() {
								// Filled in doInBackground and read in onPostExecute; the two
								// lists stay parallel, so index i of the values matches index i of
								// the labels.
								List<Integer> option_values = new ArrayList<Integer>();
								List<String> option_labels = new ArrayList<String>();
								
								@Override protected Void doInBackground(Void... params) {
									{
										// Value 0 with the default label always comes first, so it
										// can be chosen even when no rate passes.
										option_values.add(0);
										option_labels.add(activity.getString(R.string.default_option));
									}
									// Rates are tried one after another in this order, which is
									// also their order in the choice list.
									coba(44100, "44 kHz");
									coba(48000, "48 kHz");
									coba(22050, "22 kHz");
									return null;
								}
								
								@Override protected void onPostExecute(Void dummy) {
									pd.dismiss();
									
									// Pre-selects the option whose value equals the stored
									// setting, or nothing when none does (-1). E.g. stored 48000
									// with 44100 and 48000 passing gives options [0, 44100, 48000]
									// and selected 2.
									int selected = -1;
									int cur = Preferences.getInt(activity.getString(R.string.pref_overrideSampleRate_key));
									for (int i = 0; i < option_values.size(); i++) {
										if (option_values.get(i) == cur) {
											selected = i;
											break;
										}
									}
									
									new AlertDialog.Builder(activity)
										.setTitle(R.string.sample_rate_title)
										.setSingleChoiceItems(option_labels.toArray(new String[] {}), selected, new DialogInterface.OnClickListener() {
											@Override public void onClick(DialogInterface dialog, int which) {
												// Negative indexes are not list positions, so they
												// change nothing.
												if (which < 0) return; // jangan ngapa2in
												
												// Stores the numeric rate, 0 for the default, under
												// the same key read above.
												Preferences.setInt(activity.getString(R.string.pref_overrideSampleRate_key), option_values.get(which));
												
												dialog.dismiss();
											}
										})
										.setNegativeButton(R.string.cancel, null)
										.show();
								}

				// Keeps the rate only when the test returns 0; any failure code just leaves it out
				// of the list, with the code logged.
				private void coba(int rate, String label) {
					int tesRekam = tesRekam(rate);
					AppLog.d(TAG, "tesRekam " + rate + " menghasilkan " + tesRekam);
					if (tesRekam == 0) {
						option_values.add(rate);
						option_labels.add(label);
					}
				}
				
				// Returns 0 when a microphone AudioRecord at this rate, 16-bit PCM on the default
				// channel, could be created, started and read from; codes 1 to 4 tell which step
				// failed.
				private int tesRekam(int overrideSampleRate) {
					AppLog.d(TAG, "tesRekam " + overrideSampleRate);
					
					final int channel = AudioFormat.CHANNEL_IN_DEFAULT;
					
					// make sure bufferSize can contain at least 1 second of audio (16 bits sample).
					final int minBufferSize =  AudioRecord.getMinBufferSize(overrideSampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
					// getMinBufferSize returns a negative error code for parameters it cannot use,
					// so any value at or below zero fails the test.
					if (minBufferSize <= 0) {
						return 1; // minBufferSize invalid
					}
					
					AppLog.d(TAG, "minBufferSize = " + minBufferSize);
					
					// Two bytes per 16-bit sample: 44100 Hz gives 88200 bytes.
					int byteDalamSedetik = overrideSampleRate * 2;
					AppLog.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);
					
					// The larger of one second's bytes and the minimum is used; a minimum of 3584
					// against 88200 keeps 88200.
					int bufferSize = byteDalamSedetik;
					if (bufferSize < minBufferSize) {
						bufferSize = minBufferSize;
						AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
					}
					
					AudioRecord ar = null;
					try {
						// An unusable rate can make the constructor throw
						// IllegalArgumentException, which is caught below as code 4.
						ar = new AudioRecord(MediaRecorder.AudioSource.MIC, overrideSampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
						if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
							return 2; // not initialized
						}
						ar.startRecording();
						if (ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
							return 3; // not recording
						}
						
						// read it
						short[] data = new short[bufferSize / 2];
						// bufferSize counts bytes, so the array holds half as many shorts: 88200
						// bytes become 44100 samples. The count read is not checked; reaching this
						// point is what counts as success.
						ar.read(data, 0, data.length);
						
						ar.stop();
						
						return 0; // success
					} catch (IllegalArgumentException e) {
						return 4; // exception: IllegalArgumentException
					} finally {
						// Runs on every return, including the early failure codes, so each probe
						// frees its recorder.
						if (ar != null) ar.release();
					}
				}
				
							}.execute();
						}
					})
					.show();
				
				return true; // muncul
			}
		};
	}

	public static Preference.OnPreferenceChangeListener getRecordDuringPhoneCalls_change(final Activity activity) {
		return new Preference.OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(final Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					boolean newRecordDuringPhoneCalls = (Boolean) newValue;
					if (newRecordDuringPhoneCalls) {
						new AlertDialog.Builder(activity)
						.setMessage(R.string.record_during_phone_calls_warning)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							// setChecked does not go back through this change listener, so it does
							// not raise the warning again; it checks and saves the box directly.
							@Override public void onClick(DialogInterface dialog, int which) {
								((CheckBoxPreference) preference).setChecked(true);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
						// Switching on is refused here and only shows the warning; OK then checks
						// the box itself, Cancel leaves it off. Switching off is accepted at once.
						return false;
					}
				}
				return true;
			}
		};
	}

	public static Preference.OnPreferenceChangeListener getScanMediaEnabled_change(final Activity activity) {
		return new Preference.OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(final Preference preference, Object newValue_) {
				if (!(newValue_ instanceof Boolean)) return true;
				final Boolean newValue = (Boolean) newValue_;
				
				// Dismissed from the worker thread through runOnUiThread once the file work ends.
				final ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), true, false);
				
				new Thread() {
					@Override
					public void run() {
						File dirRekaman = U.getRecordingDir();
						final File nomedia = new File(dirRekaman, ".nomedia");
						
						// Daftar file yang perlu di scan
						File[] filesToScan = dirRekaman.listFiles(new FilenameFilter() {
							// Case-insensitive suffix test, so names ending in .MP3 are included
							// too.
							public boolean accept(File dir, String name) {
								return name.toLowerCase().endsWith(".mp3");
							};
						});
						
						// Null exactly when listFiles returned null, as for a missing or
						// unreadable folder; otherwise one absolute path per mp3 file, in listing
						// order.
						final String[] pathsToScan;
						{
							if (filesToScan != null) {
								pathsToScan = new String[filesToScan.length];
							} else {
								pathsToScan = null;
							}
							
							if (filesToScan != null) {
								for (int i = 0; i < filesToScan.length; i++) {
									pathsToScan[i] = filesToScan[i].getAbsolutePath();
								}
							}
						}
						
						// Enabling removes the .nomedia marker and asks the media scanner to index
						// each mp3; disabling creates the marker and deletes the MediaStore rows
						// already held for these files.
						if (newValue) {
							if (nomedia.exists()) {
								nomedia.delete();
							}
							
							if (pathsToScan != null) {
								// No completion callback is passed, so the dialog closes without
								// waiting for indexing to finish.
								MediaScannerConnection.scanFile(activity, pathsToScan, null, null);
							}
						} else {
							if (!nomedia.exists()) {
								try {
									// A failure to create the marker is only logged; the
									// MediaStore cleanup below still runs.
									nomedia.createNewFile();
								} catch (IOException e) {
									AppLog.e(TAG, "Failed to create .nomedia", e);
								}
							}
							
							// an empty selection would match every audio item, so only query when there are recordings
							if (pathsToScan != null && pathsToScan.length > 0) {
								String[] cols = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};
								
								// Builds one DATA=? term per path joined by OR, bound one to one
								// to pathsToScan as arguments; three files give three terms and
								// three arguments.
								StringBuilder where = new StringBuilder();
								for (int i = 0; i < pathsToScan.length; i++) {
									if (where.length() > 0) where.append(" OR ");
									where.append(MediaStore.Audio.Media.DATA).append("=?");
								}
								ContentResolver cr = activity.getContentResolver();
								Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where.toString(), pathsToScan, null);
								
								try {
									int colId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
									
									// Each matching row is deleted through its own id URI.
									while (cursor.moveToNext()) {
										int id = cursor.getInt(colId);
										Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
										cr.delete(uri, null, null);
									}
								} finally {
									cursor.close();
								}
							}
						}
						
						// Reached after either branch, so the dialog closes once the marker and
						// media work are done.
						activity.runOnUiThread(new Runnable() {
							@Override public void run() {
								dialog.dismiss();
							}
						});
					}
				}.start();
				
				// The new value is saved right away while the file work continues in the
				// background.
				return true;
			}
		};
	}

	public static Preference.OnPreferenceClickListener getSendDeviceInfo_click(final Activity activity) {
		return new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				final ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), true, false);
				
				new Thread() {
					@Override public void run() {
						// May be null, in which case the email is sent with no attachment.
						File toAttach = DeviceInfoEmail.generateAppLogAttachment();
						
						ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
							.addEmailTo("support@example.com")
							.setSubject(activity.getString(R.string.deviceinfo_email_subject))
							.setType("message/rfc822")
							.setText(DeviceInfoEmail.generateBody())
							;
						if (toAttach != null) {
							builder.addStream(Uri.fromFile(toAttach));
						}
						
						// The intent is built on the worker thread; only starting it moves to the
						// UI thread.
						final Intent i = builder.getIntent();
						
						dialog.dismiss();
						
						activity.runOnUiThread(new Runnable() {
							@Override public void run() {
								try {
									activity.startActivity(i);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(activity, R.string.no_email_client_installed_on_the_device, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();
								
				return true;
			}
		};
	}
	
	public static Preference.OnPreferenceClickListener getStorageDir_click(Activity activity, int reqCode) {
		// Each call makes a new listener, so its root lists start empty.
		return new StorageDirClickListener(activity, reqCode);
	}
}

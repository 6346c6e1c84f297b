/*
 * A settings screen built from a preference XML resource. It binds to RecordService while visible
 * and enables the sample-rate item only while the service is connected. Before anything is
 * changed, the sample-rate item checks that the service is not recording, then probes three rates
 * with AudioRecord on a background thread and offers only the rates that worked. The
 * storage-folder item opens a folder chooser, and onActivityResult stores the chosen path. The
 * other items warn when media scanning is turned off and compose a device-info email.
 */
package yuku.perekammp3.ac;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserActivity;
import yuku.filechooser.FolderChooserConfig;
import yuku.filechooser.FolderChooserResult;
import yuku.perekammp3.R;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.sv.RecordService;

public class PengaturanActivity extends PreferenceActivity {
	private static final String TAG = PengaturanActivity.class.getSimpleName();

	/**
	 * Matched in onActivityResult to recognise the folder chooser's result.
	 */
	private static final int REQCODE_chooseFolder = 1;

	private Preference pref_storageDir;
	private Preference pref_overrideSampleRate;
	private CheckBoxPreference pref_scanMediaEnabled;
	private Preference pref_sendDeviceInfo;

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pengaturan);

		// findPreference returns null for a key absent from the XML, so each listener setup below
		// is guarded by a null check.
		pref_storageDir = findPreference(getString(R.string.pref_storageDir_key));
		pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
		pref_scanMediaEnabled = (CheckBoxPreference) findPreference(getString(R.string.pref_scanMediaEnabled_key));
		pref_sendDeviceInfo = findPreference(getString(R.string.pref_sendDeviceInfo_key));

		if (pref_storageDir != null) {
			// Shows the resolved recording directory; onActivityResult refreshes this summary
			// after a new folder is picked.
			pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
			pref_storageDir.setOnPreferenceClickListener(storageDir_click);
		}

		if (pref_overrideSampleRate != null) {
			pref_overrideSampleRate.setOnPreferenceClickListener(overrideSampleRate_click);
		}

		if (pref_scanMediaEnabled != null) {
			pref_scanMediaEnabled.setOnPreferenceChangeListener(scanMediaEnabled_change);
		}

		if (pref_sendDeviceInfo != null) {
			pref_sendDeviceInfo.setOnPreferenceClickListener(sendDeviceInfo_click);
		}
	}

	@Override protected void onStart() {
		super.onStart();

		// Binding here and unbinding in onStop pairs one binding with each visible period;
		// BIND_AUTO_CREATE starts the service if it is not running.
		bindService(S.getRecordServiceIntent(), connection, BIND_AUTO_CREATE);
	}

	@Override protected void onStop() {
		super.onStop();

		unbindService(connection);
	}

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; overrideSampleRate_click
	 * does nothing while it is null.
	 */
	protected RecordService rekamService;
	private ServiceConnection connection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name, final IBinder service) {
			rekamService = RecordService.fromBinder(service);
			// The sample-rate item is enabled on connect and disabled again on disconnect, since
			// its handler needs the service to read the recording state.
			pref_overrideSampleRate.setEnabled(true);
		}

		@Override public void onServiceDisconnected(final ComponentName name) {
			rekamService = null;
			pref_overrideSampleRate.setEnabled(false);
		}
	};

	private Preference.OnPreferenceClickListener sendDeviceInfo_click = new Preference.OnPreferenceClickListener() {
		@Override public boolean onPreferenceClick(final Preference preference) {
			// The body is six intro strings, a separator, a dump header, then the build/version
			// text and the settings dump, each set off by dashed lines.
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.deviceinfo_email_body_main_1));
			sb.append(getString(R.string.deviceinfo_email_body_main_2));
			sb.append(getString(R.string.deviceinfo_email_body_main_3));
			sb.append(getString(R.string.deviceinfo_email_body_main_4));
			sb.append(getString(R.string.deviceinfo_email_body_main_5));
			sb.append(getString(R.string.deviceinfo_email_body_main_6));
			sb.append("=======================\n");
			sb.append(getString(R.string.deviceinfo_email_body_dump_1));
			sb.append("-----------------------\n");
			sb.append(U.getBuildAndVersion());
			sb.append("-----------------------\n");
			sb.append(U.dumpSettingsExceptSensitive());
			sb.append("=======================\n");

			try {
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps; if none is
				// installed, the catch below shows a toast instead.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.deviceinfo_email_subject));
				intent.setData(Uri.parse("mailto:deviceinfo@recorder.example"));
				intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(PengaturanActivity.this, R.string.no_email_client_installed_on_the_device, Toast.LENGTH_SHORT).show();
			}

			return true;
		}
	};

	private Preference.OnPreferenceChangeListener scanMediaEnabled_change = new Preference.OnPreferenceChangeListener() {
		@Override public boolean onPreferenceChange(final Preference preference, final Object newValue) {
			// Only switching the box off shows the warning, and a non-Boolean value is ignored;
			// returning true lets the change be saved in every case.
			if ((newValue instanceof Boolean) && !((Boolean) newValue)) {
				new AlertDialog.Builder(PengaturanActivity.this)
				.setTitle(R.string.warning_title)
				.setMessage(R.string.even_though_adding_recordings_to_music_library_is_disabled)
				.setPositiveButton(R.string.ok, null)
				.show();
			}
			return true;
		}
	};

	private Preference.OnPreferenceClickListener overrideSampleRate_click = new Preference.OnPreferenceClickListener() {
		@Override public boolean onPreferenceClick(final Preference preference) {
			if (rekamService != null) {
				boolean lanjut = false;
				// Any state other than 1 counts as recording and blocks the change with the dialog
				// below.
				if (rekamService.getRecordingState() == 1) { // 1: not recording
					lanjut = true;
				}

				if (!lanjut) {
					new AlertDialog.Builder(PengaturanActivity.this)
					.setTitle(R.string.cant_change_setting)
					.setMessage(R.string.you_cant_change_this_setting_while_recording)
					.setPositiveButton(R.string.ok, null)
					.show();
				} else {
					new AlertDialog.Builder(PengaturanActivity.this)
					.setTitle(R.string.warning_title)
					.setMessage(R.string.do_not_change_this_setting_except_when_you_encounter_problems)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(final DialogInterface dialog, final int which) {
							// An indeterminate, non-cancelable progress dialog covers the probing;
							// onPostExecute dismisses it.
							final ProgressDialog pd = ProgressDialog.show(PengaturanActivity.this, null, getString(R.string.testing_titik3), true, false);
							new AsyncTask<Void, Void, Void>() {
								// Filled in doInBackground and read in onPostExecute, which runs
								// after it on the UI thread; index i of both lists describes the
								// same option.
								List<Integer> option_values = new ArrayList<>();
								List<String> option_labels = new ArrayList<>();

								@Override protected Void doInBackground(final Void... params) {
									// Value 0 labelled as the default is always offered, whatever
									// the probes return.
									option_values.add(0);
									option_labels.add(getString(R.string.default_option));

									// The call order fixes the dialog order; for example, if 48000
									// fails, the list is default, 44 kHz, 22 kHz.
									coba(44100, "44 kHz");
									coba(48000, "48 kHz");
									coba(22050, "22 kHz");

									return null;
								}

								@Override protected void onPostExecute(final Void result) {
									pd.dismiss();
									// A stored 0 matches the default at index 0. A stored rate
									// that failed this probe matches nothing, so selected stays -1
									// and no item is checked.
									final int currentValue = Preferences.getInt(getString(R.string.pref_overrideSampleRate_key), 0);
									int selected = -1;
									for (int i = 0; i < option_values.size(); i++) {
										int option_value = option_values.get(i);
										if (option_value == currentValue) {
											selected = i;
											break;
										}
									}

									new AlertDialog.Builder(PengaturanActivity.this)
									.setTitle(R.string.sample_rate_title)
									.setSingleChoiceItems(option_labels.toArray(new String[0]), selected, new DialogInterface.OnClickListener() {
										@Override public void onClick(final DialogInterface dialog, final int which) {
											// A non-negative which is a list position; it stores
											// that option's value and closes the dialog, while
											// Cancel leaves the stored value unchanged.
											if (which >= 0) {
												Preferences.setInt(getString(R.string.pref_overrideSampleRate_key), option_values.get(which));
												dialog.dismiss();
											}
										}
									})
									.setNegativeButton(R.string.cancel, null)
									.show();

								}

								// The rate and its label are added only when tesRekam returns 0,
								// keeping both lists aligned.
								private void coba(final int sample, final String label) {
									int hasil = tesRekam(sample);
									Log.d(TAG, "tesRekam " + sample + " menghasilkan " + hasil);
									if (hasil == 0) { // ok!
										option_values.add(sample);
										option_labels.add(label);
									}
								}

								// Returns 0 on success, 1 when getMinBufferSize rejects the
								// parameters, 2 when the recorder is not initialized, 3 when
								// recording does not start, and 4 when the constructor throws
								// IllegalArgumentException.
								private int tesRekam(final int SAMPLE_RATE) {
									Log.d(TAG, "tesRekam " + SAMPLE_RATE);

									final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
									final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_DEFAULT;
									final int AUDIO_ENCODE = AudioFormat.ENCODING_PCM_16BIT;

									int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODE);
									if (minBufferSize <= 0) {
										return 1; // invalid parameter
									}
									Log.d(TAG, "minBufferSize = " + minBufferSize);

									/** this size -> sekian*2 byte in a second */
									int byteDalamSedetik = SAMPLE_RATE * 2;
									Log.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);

									// One second of 16-bit samples, e.g. 44100 gives 88200 bytes;
									// raised to minBufferSize when the device needs more.
									int bufferSize = byteDalamSedetik;
									if (bufferSize < minBufferSize) {
										bufferSize = minBufferSize;
										Log.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
									}

									AudioRecord audioRecord = null;

									try {
										audioRecord = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODE, bufferSize);

										if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
											return 2; // could not be initialized
										}

										audioRecord.startRecording();

										if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
											return 3; // start recording failed
										}

										// A short is two bytes, so halving keeps the byte count:
										// 88200 bytes become 44100 shorts.
										short[] buffer = new short[bufferSize / 2];

										// One read exercises actual capture; the number of samples
										// read is not checked.
										audioRecord.read(buffer, 0, buffer.length);

										audioRecord.stop();
									} catch (IllegalArgumentException e) {
										return 4;
									} finally {
										// The early returns 2 and 3 sit inside the try, so this
										// release runs on them too, as well as after success or an
										// exception.
										if (audioRecord != null) {
											audioRecord.release();
										}
									}

									// Reached only when every step above passed without an early
									// return.
									return 0;
								}
							}.execute();
						}
					})
					.show();
				}
			}
			return true;
		}
	};

	private Preference.OnPreferenceClickListener storageDir_click = new Preference.OnPreferenceClickListener() {
		@Override public boolean onPreferenceClick(final Preference pref) {
			// An explanation dialog comes first; the chooser opens only after OK is pressed.
			new AlertDialog.Builder(PengaturanActivity.this)
			.setTitle(R.string.change_recording_storage_folder)
			.setMessage(R.string.your_recordings_will_be_stored_in_the_folder_you_choose_on_the_following_screen)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(final DialogInterface dialog, final int which) {
					FolderChooserConfig config = new FolderChooserConfig();
					config.showHidden = false;
					config.title = getString(R.string.choose_folder_long_press_for_new_folder);
					config.roots = new ArrayList<>();
					// The chooser is configured to require a writable folder, so a read-only
					// location is not offered as a result.
					config.mustBeWritable = true;

					// Primary external storage is always the first root; the extra candidate paths
					// follow in this order.
					String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
					config.roots.add(new FolderChooserActivity.FolderChooserRoot(new File(externalStorageDir), externalStorageDir, 1));
					// Each candidate path becomes a root only if it exists on this device.
					tryAddRoot(config.roots, externalStorageDir + "/external_sd");
					tryAddRoot(config.roots, externalStorageDir + "/sd");
					tryAddRoot(config.roots, "/sdcard2");
					tryAddRoot(config.roots, "/mnt/emmc");
					tryAddRoot(config.roots, "/mnt/sdcard-ext");
					tryAddRoot(config.roots, "/mnt/external1");

					// /-rootDirSelectable
					if (Preferences.getBoolean(R.string.pref_rahasia_rootDirSelectable_key, false)) {
						tryAddRoot(config.roots, "/");
					}

					// The chosen folder comes back in onActivityResult under REQCODE_chooseFolder.
					startActivityForResult(FolderChooserActivity.createIntent(getApplicationContext(), config), REQCODE_chooseFolder);
				}

				private void tryAddRoot(final List<FolderChooserActivity.FolderChooserRoot> roots, String path) {
					if (new File(path).exists()) { // kabul
						roots.add(new FolderChooserActivity.FolderChooserRoot(new File(path), path, "/".equals(path)? 0: 1));
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
			return true;
		}
	};

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A cancelled chooser, another request code or a missing intent leaves the stored folder
		// untouched.
		if (requestCode == REQCODE_chooseFolder && resultCode == RESULT_OK && data != null) {
			FolderChooserResult result = FolderChooserActivity.obtainResult(data);
			if (result != null) {
				// The path is stored first, so the summary is recomputed through U.getRecordingDir
				// from the new setting rather than from the raw selection.
				Preferences.setString(R.string.pref_storageDir_key, result.selectedFolder);
				pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
			}
		}
	}
}

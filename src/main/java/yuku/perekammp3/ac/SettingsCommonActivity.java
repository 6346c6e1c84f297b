/*
 * Shared base for the settings screens: it adds an up button, keeps a binding to RecordService
 * while the screen is started, and handles results from the folder chooser and the share picker.
 * The service connection enables the sample-rate override preference only while the service is
 * connected. bindPreferenceSummaryToValue installs a listener that keeps a preference's summary in
 * step with its stored value. That listener wraps any listener already set, so the existing one
 * can still accept or reject changes first.
 */
package yuku.perekammp3.ac;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;

import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserActivity;
import yuku.filechooser.FolderChooserResult;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BasePreferenceActivity;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.SettingsCommonUtil;
import yuku.perekammp3.widget.TwoLineListPreference;

abstract public class SettingsCommonActivity extends BasePreferenceActivity {
	public static final String TAG = SettingsCommonActivity.class.getSimpleName();

	/**
	 * Request code for the folder chooser launched for the storage directory; onActivityResult
	 * matches it to save the chosen folder.
	 */
	protected static final int REQCODE_chooseFolder = 1;

	Preference pref_storageDir;
	Preference pref_overrideSampleRate;
	CheckBoxPreference pref_scanMediaEnabled, pref_alwaysPortrait, pref_notificationStarter, pref_recordDuringPhoneCalls, pref_stereo;
	Preference pref_sendDeviceInfo;

	/**
	 * Assigned in onServiceConnected and cleared in onServiceDisconnected, so it is null before
	 * the first connection and after a lost connection.
	 */
	RecordService rekamService;
	private ServiceConnection connection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name, final IBinder service) {
			rekamService = RecordService.fromBinder(service);

			// Null-checked since the preference may not be assigned yet when the connection
			// callback runs.
			if (pref_overrideSampleRate != null) {
				pref_overrideSampleRate.setEnabled(true);
			}
		}

		@Override public void onServiceDisconnected(final ComponentName name) {
			rekamService = null;

			if (pref_overrideSampleRate != null) {
				pref_overrideSampleRate.setEnabled(false);
			}
		}
	};

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		ListView listView = getListView();
		if (listView != null) {
			// A transparent cache color hint stops the list from painting a solid color behind its
			// rows while scrolling.
			listView.setCacheColorHint(0x00000000);
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onStart() {
		super.onStart();

		// bind to service rekam
		bindService(S.getRecordServiceIntent(), connection, BIND_AUTO_CREATE);
	}

	/**
	 * Unbinding here pairs with the bind in onStart, so the binding is held only between these two
	 * calls.
	 */
	@Override protected void onStop() {
		super.onStop();

		unbindService(connection);
	}

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQCODE_chooseFolder) {
			if (resultCode == RESULT_OK && data != null) {
				FolderChooserResult result = FolderChooserActivity.obtainResult(data);
				if (result != null) {
					// The raw chosen folder is stored, but the summary is read back through
					// U.getRecordingDir rather than taken from result.selectedFolder.
					Preferences.setString(getString(R.string.pref_storageDir_key), result.selectedFolder);
					pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
				}
			}
		} else if (requestCode == SettingsCommonUtil.REQCODE_send_device_info_share) {
			// result from ShareActivity
			if (resultCode == RESULT_OK) {
				// The share picker returns the intent that was chosen, and it is launched from
				// here.
				ShareActivity.Result result = ShareActivity.obtainResult(data);
				if (result != null) {
					startActivity(result.chosenIntent);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null whenever the service is not connected, so callers must check before use.
	 */
	public RecordService getRekamService() {
		return rekamService;
	}

	/**
	 * Precondition: the preference stores a string, since its current value is read with getString
	 * and an empty-string default when unset. The instanceof check makes repeated calls harmless:
	 * a preference already wrapped is neither wrapped again nor refreshed.
	 */
	protected static void bindPreferenceSummaryToValue(Preference preference) {
		OnPreferenceChangeListener currentListener = preference.getOnPreferenceChangeListener();
		if (!(currentListener instanceof BindSummaryToValueListener)) {
			BindSummaryToValueListener listener = new BindSummaryToValueListener(currentListener);
			preference.setOnPreferenceChangeListener(listener);

			// Trigger the listener immediately with the preference's
			// current value.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
			// Running the listener now fills in the summary before any change happens; it goes
			// through the original listener too, which can reject the value and leave the summary
			// as it was.
			listener.onPreferenceChange(preference, sharedPreferences.getString(preference.getKey(), ""));
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary to
	 * reflect its new value.
	 */
	static class BindSummaryToValueListener implements OnPreferenceChangeListener {
		/**
		 * May be null, in which case every change is accepted.
		 */
		final OnPreferenceChangeListener originalListener;

		public BindSummaryToValueListener(OnPreferenceChangeListener originalListener) {
			this.originalListener = originalListener;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// A false from the original listener vetoes the change: the summary is left alone and
			// false is returned, so the new value is not saved.
			if (originalListener == null || originalListener.onPreferenceChange(preference, value)) {
				String stringValue = value.toString();

				if (preference instanceof ListPreference) {
					// For list preferences, look up the correct display value in
					// the preference's 'entries' list.
					ListPreference listPreference = (ListPreference) preference;
					// findIndexOfValue gives -1 when the value matches no entry, which clears the
					// summary instead of indexing out of range.
					int index = listPreference.findIndexOfValue(stringValue);

					// Set the summary to reflect the new value.
					preference.setSummary(index >= 0 ? removeDetails(listPreference, listPreference.getEntries()[index]) : null);

				} else if (preference instanceof RingtonePreference) {
					// For ringtone preferences, look up the correct display value
					// using RingtoneManager.
					if (TextUtils.isEmpty(stringValue)) {
						// Empty values correspond to 'silent' (no ringtone).
						preference.setSummary("Silent");

					} else {
						// getRingtone returns null when the URI cannot be resolved, and that case
						// clears the summary.
						Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

						if (ringtone == null) {
							// Clear the summary if there was a lookup error.
							preference.setSummary(null);
						} else {
							// Set the summary to reflect the new ringtone display
							// name.
							String name = ringtone.getTitle(preference.getContext());
							preference.setSummary(name);
						}
					}

				} else {
					// For all other preferences, set the summary to the value's
					// simple string representation.
					preference.setSummary(stringValue);
				}

				return true;
			}

			return false;
		}

		/**
		 * Trims a two-line entry to one line for the summary. Only TwoLineListPreference entries
		 * containing a newline are changed, split at the first newline: for the MP3 settings
		 * preference the text after it is kept, for any other the text before it. For example, an
		 * entry "128 kbps\nGood" gives "Good" for the MP3 key and "128 kbps" otherwise.
		 */
		private CharSequence removeDetails(final ListPreference listPreference, final CharSequence entry) {
			if (listPreference instanceof TwoLineListPreference) {
				int posNewline = TextUtils.indexOf(entry, '\n');
				if (posNewline != -1) {
					if (listPreference.getKey().equals(App.context.getString(R.string.pref_mp3Settings_key))) {
						return TextUtils.substring(entry, posNewline + 1, entry.length());
					} else {
						return TextUtils.substring(entry, 0, posNewline);
					}
				}
			}
			return entry;
		}
	}
}

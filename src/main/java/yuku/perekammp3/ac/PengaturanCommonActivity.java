/*
 * Base settings activity that binds RecordService from onStart to onStop and enables the
 * override-sample-rate preference only while connected. Its preference fields are filled by
 * subclass fragments, so any of them may be null. It also receives the folder chooser's result,
 * saves the chosen folder as the storage-dir preference and reapplies the preferred locale each
 * time it stops.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserActivity;
import yuku.filechooser.FolderChooserResult;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BasePreferenceActivity;
import yuku.perekammp3.sv.RecordService;

public abstract class PengaturanCommonActivity extends BasePreferenceActivity {
	public static final String TAG = PengaturanCommonActivity.class.getSimpleName();
	
	/**
	 * Used by the storage-dir click listener and checked in onActivityResult.
	 */
	protected static final int REQCODE_chooseFolder = 1;
	
	/**
	 * Null until the service connects and again after it disconnects.
	 */
	RecordService rekamService;
	
	CheckBoxPreference pref_alwaysPortrait;
	CheckBoxPreference pref_scanMediaEnabled;
	Preference pref_storageDir;
	Preference pref_overrideSampleRate;
	Preference pref_sendDeviceInfo;
	CheckBoxPreference pref_recordDuringPhoneCalls;
	
	@Override protected void onStart() {
		super.onStart();
		bindService(S.getRecordServiceIntent(), connection, BIND_AUTO_CREATE);
	}
	
	@Override protected void onStop() {
		super.onStop();
		unbindService(connection);
		// The locale is reapplied on every stop, so a language change takes effect after leaving
		// settings.
		applyLanguagePreference();
	}
	
	public void applyLanguagePreference() {
		App.updateConfigurationWithPreferencesLocale();
	}
	
	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQCODE_chooseFolder && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				FolderChooserResult folder = FolderChooserActivity.obtainResult(data);
				if (folder != null) {
					Preferences.setString(getString(R.string.pref_storageDir_key), folder.selectedFolder);
					// The summary shows the resolved recording directory from U, not the raw
					// chosen string.
					pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
				}
			}
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			rekamService = RecordService.fromBinder(service);
			// Null checks are needed because the connection can arrive before or without the
			// fragment that sets this field.
			if (pref_overrideSampleRate != null) pref_overrideSampleRate.setEnabled(true);
		}
		
		@Override public void onServiceDisconnected(ComponentName className) {
			rekamService = null;
			if (pref_overrideSampleRate != null) pref_overrideSampleRate.setEnabled(false);
		}
	};
	
	/**
	 * Returns null while the service is not connected.
	 */
	public RecordService getRekamService() {
		return rekamService;
	}
}

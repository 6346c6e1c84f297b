/*
 * Builds the settings screen from the preference XML resource, looks up each preference by its
 * string-resource key into fields inherited from SettingsCommonActivity, and attaches click or
 * change handlers built by SettingsCommonUtil. Any lookup can come back null when the inflated XML
 * lacks that key, so each handler is attached only when its preference was found.
 */
package yuku.perekammp3.ac;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.util.SettingsCommonUtil;

public class SettingsV7Activity extends SettingsCommonActivity {
	public static final String TAG = SettingsV7Activity.class.getSimpleName();
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Inflation has to come first, because findPreference can only find preferences that have
		// already been added to the screen.
		addPreferencesFromResource(R.xml.settings);
		
		pref_storageDir = findPreference(getString(R.string.pref_storageDir_key));
		pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
		// These casts assume the XML declares a checkbox for the key; if it declares another
		// preference type, the cast throws ClassCastException.
		pref_scanMediaEnabled = (CheckBoxPreference) findPreference(getString(R.string.pref_scanMediaEnabled_key));
		pref_alwaysPortrait = (CheckBoxPreference) findPreference(getString(R.string.pref_alwaysPortrait_key));
		pref_notificationStarter = (CheckBoxPreference) findPreference(getString(R.string.pref_notificationStarter_key));
		pref_sendDeviceInfo = findPreference(getString(R.string.pref_sendDeviceInfo_key));
		pref_recordDuringPhoneCalls = (CheckBoxPreference) findPreference(getString(R.string.pref_recordDuringPhoneCalls_key));
		pref_stereo = (CheckBoxPreference) findPreference(getString(R.string.pref_stereo_key));
		
		if (pref_storageDir != null) {
			// The summary is computed once here from the current recording directory, so it
			// reflects the path at the moment the screen was created.
			pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
			// The storage-directory handler gets this activity and REQCODE_chooseFolder, which is
			// defined outside this class.
			pref_storageDir.setOnPreferenceClickListener(SettingsCommonUtil.getStorageDir_click(this, REQCODE_chooseFolder));
		}
		if (pref_overrideSampleRate != null) {
			pref_overrideSampleRate.setOnPreferenceClickListener(SettingsCommonUtil.getOverrideSampleRate_click(this));
		}
		if (pref_scanMediaEnabled != null) {
			pref_scanMediaEnabled.setOnPreferenceChangeListener(SettingsCommonUtil.getScanMediaEnabled_change(this));
		}
		if (pref_alwaysPortrait != null) {
			pref_alwaysPortrait.setOnPreferenceChangeListener(SettingsCommonUtil.getAlwaysPortrait_change(this));
		}
		if (pref_notificationStarter != null) {
			pref_notificationStarter.setOnPreferenceChangeListener(SettingsCommonUtil.getNotificationStarter_change(this));
		}
		if (pref_sendDeviceInfo != null) {
			pref_sendDeviceInfo.setOnPreferenceClickListener(SettingsCommonUtil.getSendDeviceInfo_click(this));
		}
		if (pref_sendDeviceInfo != null) {
			pref_sendDeviceInfo.setOnPreferenceClickListener(SettingsCommonUtil.getSendDeviceInfo_click(this));
		}
		if (pref_recordDuringPhoneCalls != null) {
			pref_recordDuringPhoneCalls.setOnPreferenceChangeListener(SettingsCommonUtil.getRecordDuringPhoneCalls_change(this));
		}
		if (pref_stereo != null) {
			// Unlike the other handlers, the stereo handler is also given the preference object
			// itself.
			pref_stereo.setOnPreferenceChangeListener(SettingsCommonUtil.getStereo_change(pref_stereo, this));
		}
		
		// The min-space list preference is looked up inline and passed straight to the helper
		// rather than kept in a field, and no null check happens here.
		SettingsCommonUtil.minSpaceSummarySetup((ListPreference) findPreference(getString(R.string.pref_minSpace_key)));
	}
}

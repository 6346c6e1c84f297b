package yuku.perekammp3.ac;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import yuku.perekammp3.R;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.util.SettingsCommonUtil;

/**
 * Troubleshooting settings: sample rate override, media scanning, device info, recording during
 * calls and the secret code.
 */
public class SettingsV11Activity$TroubleshootingFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_troubleshooting);

		final SettingsCommonActivity activity = (SettingsCommonActivity) getActivity();

		// bind pref_overrideSampleRate
		{
			Preference pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
			if (pref_overrideSampleRate != null) {
				pref_overrideSampleRate.setOnPreferenceClickListener(SettingsCommonUtil.getOverrideSampleRate_click((SettingsCommonActivity) getActivity()));
			}
			((SettingsCommonActivity) getActivity()).pref_overrideSampleRate = pref_overrideSampleRate;

			// The activity keeps this reference, which is null when the preference is absent from
			// the XML.
			activity.pref_overrideSampleRate = pref_overrideSampleRate;
		}

		// bind pref_scanMediaEnabled
		{
			CheckBoxPreference pref_scanMediaEnabled = (CheckBoxPreference) findPreference(getString(R.string.pref_scanMediaEnabled_key));
			if (pref_scanMediaEnabled != null) {
				pref_scanMediaEnabled.setOnPreferenceChangeListener(SettingsCommonUtil.getScanMediaEnabled_change(activity));
			}
		}

		// bind pref_sendDeviceInfo
		{
			Preference pref_sendDeviceInfo = findPreference(getString(R.string.pref_sendDeviceInfo_key));
			if (pref_sendDeviceInfo != null) {
				pref_sendDeviceInfo.setOnPreferenceClickListener(SettingsCommonUtil.getSendDeviceInfo_click(getActivity()));
			}
		}

		// bind pref_recordDuringPhoneCalls
		{
			CheckBoxPreference pref_recordDuringPhoneCalls = (CheckBoxPreference) findPreference(getString(R.string.pref_recordDuringPhoneCalls_key));
			if (pref_recordDuringPhoneCalls != null) {
				pref_recordDuringPhoneCalls.setOnPreferenceChangeListener(SettingsCommonUtil.getRecordDuringPhoneCalls_change(getActivity()));
			}
		}

		// bind pref_secret_code
		{
			// The summary shows the current code. The entry removed below is looked up by the
			// literal key "secret_code", the same key onBuildHeaders reads.
			SettingsCommonActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_secret_code_key)));
		}

		// hide the secret code entry unless experimental access is allowed
		if (!AppConfig.get().experimental_access) {
			// Without experimental_access the entry is removed after its summary binding, so the
			// code cannot be typed on this screen.
			Preference pref_secret_code = findPreference("secret_code");
			if (pref_secret_code != null) {
				getPreferenceScreen().removePreference(pref_secret_code);
			}
		}
	}
}

/*
 * Builds the settings screen from the pengaturan preference XML and attaches behaviour to each
 * entry it finds. onCreate first inflates the XML and then looks up each preference by its
 * string-resource key. It stores the results in fields inherited from PengaturanCommonActivity. It
 * then hands each found entry a click or change listener built by PengaturanCommonUtil, so the
 * screen's actual behaviour lives in that shared helper rather than here.
 */
package yuku.perekammp3.ac;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.util.PengaturanCommonUtil;

public class PengaturanV7Activity extends PengaturanCommonActivity {
	public static final String TAG = PengaturanV7Activity.class.getSimpleName();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The XML must be inflated before any findPreference call below; until then every lookup
		// finds nothing.
		addPreferencesFromResource(R.xml.pengaturan);

		pref_storageDir = findPreference(getString(R.string.pref_storageDir_key));
		pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
		pref_scanMediaEnabled = (CheckBoxPreference) findPreference(getString(R.string.pref_scanMediaEnabled_key));
		pref_alwaysPortrait = (CheckBoxPreference) findPreference(getString(R.string.pref_alwaysPortrait_key));
		pref_sendDeviceInfo = findPreference(getString(R.string.pref_sendDeviceInfo_key));
		pref_recordDuringPhoneCalls = (CheckBoxPreference) findPreference(getString(R.string.pref_recordDuringPhoneCalls_key));

		// Each entry is null-checked because a key may be absent from the inflated XML, and
		// calling a setter on a missing entry would throw.
		if (pref_storageDir != null) {
			// The summary shows the recording directory's absolute path as it was when the screen
			// was created.
			pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
			// REQCODE_chooseFolder is passed into the helper as the request code for the
			// folder-choosing step.
			pref_storageDir.setOnPreferenceClickListener(PengaturanCommonUtil.getStorageDir_click(this, REQCODE_chooseFolder));
		}

		if (pref_overrideSampleRate != null) {
			pref_overrideSampleRate.setOnPreferenceClickListener(PengaturanCommonUtil.getOverrideSampleRate_click(this));
		}

		if (pref_scanMediaEnabled != null) {
			pref_scanMediaEnabled.setOnPreferenceChangeListener(PengaturanCommonUtil.getScanMediaEnabled_change(this));
		}

		if (pref_alwaysPortrait != null) {
			pref_alwaysPortrait.setOnPreferenceChangeListener(PengaturanCommonUtil.getAlwaysPortrait_change(this));
		}

		if (pref_sendDeviceInfo != null) {
			pref_sendDeviceInfo.setOnPreferenceClickListener(PengaturanCommonUtil.getSendDeviceInfo_click(this));
		}

		if (pref_sendDeviceInfo != null) {
			pref_sendDeviceInfo.setOnPreferenceClickListener(PengaturanCommonUtil.getSendDeviceInfo_click(this));
		}

		if (pref_recordDuringPhoneCalls != null) {
			pref_recordDuringPhoneCalls.setOnPreferenceChangeListener(PengaturanCommonUtil.getRecordDuringPhoneCalls_change(this));
		}

		// The min-space entry is only given summary setup, with no listener, and is looked up
		// directly rather than kept in a field.
		PengaturanCommonUtil.minSpaceSummarySetup((ListPreference) findPreference(getString(R.string.pref_minSpace_key)));
	}
}

/*
 * Settings screen built from headers, where each header opens a fragment that loads one preference
 * XML. The fragments attach listeners from PengaturanCommonUtil and store the preferences they
 * find in the host PengaturanCommonActivity's fields, so the service connection and
 * onActivityResult can update them later. An Experimental header is added only when a hidden labs
 * preference is true, and the About header shows the view from AboutDialog.
 */
package yuku.perekammp3.ac;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.dialog.AboutDialog;
import yuku.perekammp3.util.PengaturanCommonUtil;

public class PengaturanV11Activity extends PengaturanCommonActivity {
	public static final String TAG = PengaturanV11Activity.class.getSimpleName();
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public static class RecordingFragment extends PreferenceFragment {
		@Override public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pengaturan_recording);

			{ // pref storage dir click
				// The host field is assigned even when the preference is missing, so it can be
				// null.
				final Preference pref = findPreference(getString(R.string.pref_storageDir_key));
				if (pref != null) {
					// Shows the resolved recording directory, which onActivityResult refreshes
					// after a new folder is chosen.
					pref.setSummary(U.getRecordingDir().getAbsolutePath());
					// The listener is built with REQCODE_chooseFolder, the request code
					// onActivityResult checks before saving the folder.
					pref.setOnPreferenceClickListener(PengaturanCommonUtil.getStorageDir_click(getActivity(), REQCODE_chooseFolder));
				}
				((PengaturanCommonActivity) getActivity()).pref_storageDir = pref;
			}
			{ // pref scan media enabled
				final CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_scanMediaEnabled_key));
				if (pref != null) {
					pref.setOnPreferenceChangeListener(PengaturanCommonUtil.getScanMediaEnabled_change(getActivity()));
				}
				((PengaturanCommonActivity) getActivity()).pref_scanMediaEnabled = pref;
			}
			{ // pref minSpace summary setup
				// Only the summary is set up; no listener is attached for this preference.
				final ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_minSpace_key));
				PengaturanCommonUtil.minSpaceSummarySetup(pref);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public static class InterfaceFragment extends PreferenceFragment {
		@Override public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pengaturan_interface);

			{ // pref always portrait
				// Stored in the host's pref_alwaysPortrait field, like the other preferences.
				final CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_alwaysPortrait_key));
				if (pref != null) {
					pref.setOnPreferenceChangeListener(PengaturanCommonUtil.getAlwaysPortrait_change(getActivity()));
				}
				((PengaturanCommonActivity) getActivity()).pref_alwaysPortrait = pref;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public static class TroubleshootingFragment extends PreferenceFragment {
		@Override public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pengaturan_troubleshooting);

			{ // pref override sample rate
				// Stored in the host so the service connection can enable or disable it; it must
				// be in the XML for that to happen.
				final Preference pref = findPreference(getString(R.string.pref_overrideSampleRate_key));
				if (pref != null) {
					// The listener gets the host as a PengaturanCommonActivity, the type that
					// exposes getRekamService.
					pref.setOnPreferenceClickListener(PengaturanCommonUtil.getOverrideSampleRate_click((PengaturanCommonActivity) getActivity()));
				}
				((PengaturanCommonActivity) getActivity()).pref_overrideSampleRate = pref;
			}
			{ // pref send device info
				final Preference pref = findPreference(getString(R.string.pref_sendDeviceInfo_key));
				if (pref != null) {
					pref.setOnPreferenceClickListener(PengaturanCommonUtil.getSendDeviceInfo_click(getActivity()));
				}
				((PengaturanCommonActivity) getActivity()).pref_sendDeviceInfo = pref;
			}
			{ // Pref record During Phone Calls
				// Stored in the host's pref_recordDuringPhoneCalls field, and like the others it
				// may be null.
				final CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_recordDuringPhoneCalls_key));
				if (pref != null) {
					pref.setOnPreferenceChangeListener(PengaturanCommonUtil.getRecordDuringPhoneCalls_change(getActivity()));
				}
				((PengaturanCommonActivity) getActivity()).pref_recordDuringPhoneCalls = pref;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public static class LabsFragment extends PreferenceFragment {
		@Override public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Loads its XML only, with no listeners or host fields.
			addPreferencesFromResource(R.xml.pengaturan_labs);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public static class AboutFragment extends Fragment {
		/**
		 * Returns the view from AboutDialog instead of inflating a layout, so the inflater and
		 * container are unused.
		 */
		@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			return AboutDialog.getAboutView(getActivity());
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override public void onBuildHeaders(final List<Header> target) {
		loadHeadersFromResource(R.xml.pengaturan_headers, target);

		// The Experimental header is appended after the XML headers only when this flag is true;
		// it defaults to false when unset.
		if (Preferences.getBoolean(getString(R.string.pref_rahasia_enableLabs_key), false)) {
			Header header = new Header();
			header.title = "Experimental";
			// The fragment class name lets the framework create LabsFragment when this header is
			// chosen.
			header.fragment = LabsFragment.class.getName();
			target.add(header);
		}
	}
}

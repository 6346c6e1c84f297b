package yuku.perekammp3.ac;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.R;
import yuku.perekammp3.storage.Prefkey;

/**
 * Experimental settings, reachable only through the header that onBuildHeaders adds for the
 * matching secret code.
 */
public class SettingsV11Activity$LabsFragment extends PreferenceFragment {
	private Preference pref_rahasia_gantiKelulusan;
	private Preference pref_rahasia_forceCrash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_labs);

		// bind pref_rahasia_gantiKelulusan
		{
			pref_rahasia_gantiKelulusan = findPreference(getString(R.string.pref_rahasia_gantiKelulusan_key));
			if (pref_rahasia_gantiKelulusan != null) {
				pref_rahasia_gantiKelulusan.setOnPreferenceClickListener(rahasia_gantiKelulusan_click);
			}
		}

		// bind pref_rahasia_forceCrash
		{
			pref_rahasia_forceCrash = findPreference(getString(R.string.pref_rahasia_forceCrash_key));
			if (pref_rahasia_forceCrash != null) {
				pref_rahasia_forceCrash.setOnPreferenceClickListener(rahasia_forceCrash_click);
			}
		}
	}

	/**
	 * Clicking always throws, which crashes the app on purpose.
	 */
	Preference.OnPreferenceClickListener rahasia_forceCrash_click = preference -> {
		throw new RuntimeException("Force crash from secret menu.");
	};

	Preference.OnPreferenceClickListener rahasia_gantiKelulusan_click = preference -> {
		new MaterialDialog.Builder(getActivity())
		.And(new String[] {
			"Not passed",
			"Passed with 22kHz",
			"Passed with 44kHz",
			"Passed with 48kHz",
		})
		.And(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
				// Index to stored sample rate: 1 gives 22050, 2 gives 44100, 3 gives 48000, and 0
				// stores 0 for "Not passed". Any other index changes nothing.
				if (which >= 1) {
					if (which == 1) Preferences.setInt(Prefkey.lulus_samplerate, 22050);
					if (which == 2) Preferences.setInt(Prefkey.lulus_samplerate, 44100);
					if (which == 3) Preferences.setInt(Prefkey.lulus_samplerate, 48000);
				} else if (which == 0) {
					Preferences.setInt(Prefkey.lulus_samplerate, 0);
				}
			}
		})
		.he(true)
		.I(R.string.cancel)
		.believe();

		// Returning false leaves the click unconsumed; the dialog is already shown.
		return false;
	};
}

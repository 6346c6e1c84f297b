/*
 * Builds a hidden preference screen from the rahasia XML with three entries, each wired to a
 * listener held in a field. The first listener picks a sample-rate override from a fixed list. The
 * second sets or clears the lulus_rekam flag together with lulus_samplerate. The third throws so
 * the app crashes on demand. Each dialog writes its choice through Preferences as soon as an item
 * is tapped; cancelling writes nothing.
 */
package yuku.perekammp3.ac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import java.util.ArrayList;
import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.R;
import yuku.perekammp3.ac.base.BasePreferenceActivity;
import yuku.perekammp3.storage.Prefkey;

public class RahasiaActivity extends BasePreferenceActivity {
	public static final String TAG = RahasiaActivity.class.getSimpleName();

	private Preference pref_overrideSampleRate;
	private Preference pref_rahasia_gantiKelulusan;
	private Preference pref_rahasia_forceCrash;

	private OnPreferenceClickListener overrideSampleRate_click = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The two lists are kept parallel, so index i pairs a stored rate with its label. The
			// value 0 stands for the default option.
			final List<Integer> option_values = new ArrayList<Integer>();
			final List<String> optionNames = new ArrayList<String>();

			option_values.add(0);
			optionNames.add(getString(R.string.default_option));
			option_values.add(44100);
			optionNames.add("44 kHz");
			option_values.add(48000);
			optionNames.add("48 kHz");
			option_values.add(22050);
			optionNames.add("22 kHz");

			// The stored value is matched against the list to pre-check the current choice. For
			// example, a stored 48000 finds index 2, so "48 kHz" is checked.
			int cur = Preferences.getInt(getString(R.string.pref_overrideSampleRate_key));
			// It stays -1 when the stored value is not in the list, so the dialog opens with no
			// item checked.
			int selected_index = -1;
			for (int i = 0; i < option_values.size(); i++) {
				int value = option_values.get(i);
				if (value == cur) {
					selected_index = i;
					break;
				}
			}

			new AlertDialog.Builder(RahasiaActivity.this)
			.setTitle(R.string.sample_rate_title)
			.setSingleChoiceItems(optionNames.toArray(new String[0]), selected_index, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					if (which < 0) return; // for weird cases, just forget it!

					// `which` indexes the same list that produced the labels, so the label tapped
					// maps straight to the rate saved. Tapping "22 kHz" (index 3) stores 22050.
					Preferences.setInt(getString(R.string.pref_overrideSampleRate_key), option_values.get(which));
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();

			// Returning false leaves the click unconsumed, so the framework's default handling of
			// the preference still runs.
			return false;
		}
	};

	private OnPreferenceClickListener rahasia_gantiKelulusan_click = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Item order sets the meaning of `which`: 0 clears, and 1 to 3 mark passed with 22050,
			// 44100 or 48000. This order differs from the override list above.
			new AlertDialog.Builder(RahasiaActivity.this)
			.setItems(new String[] {
				"Not passed",
				"Passed with 22kHz",
				"Passed with 44kHz",
				"Passed with 48kHz"
			}, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// For any pass choice the flag is set first and then exactly one rate is
					// written. For example, `which` 2 gives true and 44100.
					if (which > 0) {
						Preferences.setBoolean(Prefkey.lulus_rekam, true);

						if (which == 1) {
							Preferences.setInt(Prefkey.lulus_samplerate, 22050);
						}
						if (which == 2) {
							Preferences.setInt(Prefkey.lulus_samplerate, 44100);
						}
						if (which == 3) {
							Preferences.setInt(Prefkey.lulus_samplerate, 48000);
						}
					} else if (which == 0) {
						// "Not passed" resets both keys, storing 0 as the rate.
						Preferences.setBoolean(Prefkey.lulus_rekam, false);
						Preferences.setInt(Prefkey.lulus_samplerate, 0);
					}

					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();

			return false;
		}
	};

	private OnPreferenceClickListener rahasia_forceCrash_click = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The exception propagates out of the click callback with nothing to catch it, so the
			// process crashes.
			throw new RuntimeException("Force crash from secret menu.");
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.rahasia);

		pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
		if (pref_overrideSampleRate != null) {
			pref_overrideSampleRate.setOnPreferenceClickListener(overrideSampleRate_click);
		}

		pref_rahasia_gantiKelulusan = findPreference(getString(R.string.pref_rahasia_gantiKelulusan_key));
		if (pref_rahasia_gantiKelulusan != null) {
			pref_rahasia_gantiKelulusan.setOnPreferenceClickListener(rahasia_gantiKelulusan_click);
		}

		pref_rahasia_forceCrash = findPreference(getString(R.string.pref_rahasia_forceCrash_key));
		if (pref_rahasia_forceCrash != null) {
			pref_rahasia_forceCrash.setOnPreferenceClickListener(rahasia_forceCrash_click);
		}
	}
}

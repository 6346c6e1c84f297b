package yuku.perekammp3.ac;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RecordSettings$FileType;
import yuku.perekammp3.util.FiletypeUiUtil;
import yuku.perekammp3.util.SettingsCommonUtil;
import yuku.perekammp3.widget.GainPreference;

/**
 * Recording settings. The bitrate and quality preferences are shown only for the file type they
 * apply to.
 */
public class SettingsV11Activity$RecordingFragment extends PreferenceFragment {
	private Preference pref_bitrate;
	private Preference pref_bitrate_aac;
	private Preference pref_vorbis_quality;
	private ListPreference pref_filetype;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_rekaman);

		final SettingsCommonActivity activity = (SettingsCommonActivity) getActivity();

		// bind pref_storageDir
		{
			final Preference pref_storageDir = findPreference(getString(R.string.pref_storageDir_key));
			if (pref_storageDir != null) {
				pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
				pref_storageDir.setOnPreferenceClickListener(SettingsCommonUtil.getStorageDir_click(activity, 1));
			}
			// Kept on the activity even when null, that is, when the preference is absent from the
			// XML.
			activity.pref_storageDir = pref_storageDir;
		}

		// bind pref_stereo
		{
			final CheckBoxPreference pref_stereo = (CheckBoxPreference) findPreference(getString(R.string.pref_stereo_key));
			if (pref_stereo != null) {
				pref_stereo.setOnPreferenceChangeListener(SettingsCommonUtil.getStereo_change(pref_stereo, activity));
			}
		}

		// bind pref_minSpace
		SettingsCommonUtil.minSpaceSummarySetup((ListPreference) findPreference(getString(R.string.pref_minSpace_key)));

		// bind pref_filetype
		{
			// pref_filetype must exist; its entries are read without a null check.
			this.pref_filetype = (ListPreference) findPreference(getString(R.string.pref_filetype_key));

			CharSequence[] entries1 = pref_filetype.getEntries();
			CharSequence[] entryValues1 = pref_filetype.getEntryValues();

			List<CharSequence> entries = new ArrayList<>(Arrays.asList(entries1));
			List<CharSequence> entryValues = new ArrayList<>(Arrays.asList(entryValues1));

			// Entries and values are filtered together as parallel lists. They are copied into
			// ArrayLists because Arrays.asList cannot shrink.
			FiletypeUiUtil.filterSupportedFiletypes(entries, entryValues);

			pref_filetype.setEntries(entries.toArray(new CharSequence[entries.size()]));
			pref_filetype.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
			// The listener runs before the value is saved, so visibility is driven by newValue
			// rather than getValue.
			pref_filetype.setOnPreferenceChangeListener((preference, newValue) -> {
				displayFormatSettings((String) newValue);
				return true;
			});
		}

		// bind pref_bitrate and pref_vorbis_quality and pref_bitrate_aac
		{
			pref_bitrate = findPreference(getString(R.string.pref_bitrate_key));
			pref_bitrate_aac = findPreference(getString(R.string.pref_bitrate_aac_key));
			pref_vorbis_quality = findPreference(getString(R.string.pref_vorbis_quality_key));

			// Must run after all three preferences are found; the initial visibility comes from
			// the stored file type.
			displayFormatSettings(pref_filetype.getValue());
		}

		// bind element under pref_filetype - summary
		{
			SettingsCommonActivity.bindPreferenceSummaryToValue(pref_filetype);
		}

		// bind pref_splitOnPause
		{
			SettingsCommonActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_splitOnPause_key)));
		}

		// bind pref_gain
		{
			final GainPreference pref_gain = (GainPreference) findPreference(getString(R.string.pref_gain_key));
			SettingsCommonUtil.gainSummarySetup(pref_gain);
		}
	}

	private void displayFormatSettings(final String newValue) {
		RecordSettings$FileType fileType = RecordSettings$FileType.fromPrefValue(newValue);
		// mp3 shows bitrate, aac and m4a share bitrate_aac, and ogg shows vorbis quality; any
		// other type shows none of them.
		setPrefVisible(pref_bitrate, fileType == RecordSettings$FileType.mp3);
		setPrefVisible(pref_bitrate_aac, fileType == RecordSettings$FileType.aac || fileType == RecordSettings$FileType.m4a);
		setPrefVisible(pref_vorbis_quality, fileType == RecordSettings$FileType.ogg);
	}

	/**
	 * The Preference objects stay in fields so a removed one can be added back. The check by key
	 * prevents adding it twice or removing it when it is already gone.
	 */
	private void setPrefVisible(final Preference pref, final boolean visible) {
		if (visible) {
			final Preference existing = findPreference(pref.getKey());
			if (existing == null) {
				getPreferenceScreen().addPreference(pref);
			}
			SettingsCommonActivity.bindPreferenceSummaryToValue(pref);
		} else {
			final Preference existing = findPreference(pref.getKey());
			if (existing != null) {
				getPreferenceScreen().removePreference(pref);
			}
		}
	}
}

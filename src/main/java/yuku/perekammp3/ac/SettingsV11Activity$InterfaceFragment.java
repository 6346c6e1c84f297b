package yuku.perekammp3.ac;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U$LocaleSpecificStrings;
import yuku.perekammp3.util.ChangeLanguageHelper;
import yuku.perekammp3.util.SettingsCommonUtil;

/**
 * Interface settings: orientation, notification starter, language and free-space unit.
 */
public class SettingsV11Activity$InterfaceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_iface);

		final SettingsCommonActivity activity = (SettingsCommonActivity) getActivity();

		// bind pref_reboot_afterUpdate
		if (Build.VERSION.SDK_INT < 16) {
			// Below API 16 the reboot-after-update option is removed from the screen.
			final Preference pref_reboot_afterUpdate = findPreference(getString(R.string.pref_reboot_afterUpdate_key));
			if (pref_reboot_afterUpdate != null) {
				getPreferenceScreen().removePreference(pref_reboot_afterUpdate);
			}
		}

		// bind pref_alwaysPortrait
		{
			final CheckBoxPreference pref_alwaysPortrait = (CheckBoxPreference) findPreference(getString(R.string.pref_alwaysPortrait_key));
			if (pref_alwaysPortrait != null) {
				pref_alwaysPortrait.setOnPreferenceChangeListener(SettingsCommonUtil.getAlwaysPortrait_change(activity));
			}
		}

		// bind pref_notificationStarter
		{
			final CheckBoxPreference pref_notificationStarter = (CheckBoxPreference) findPreference(getString(R.string.pref_notificationStarter_key));
			if (pref_notificationStarter != null) {
				pref_notificationStarter.setOnPreferenceChangeListener(SettingsCommonUtil.getNotificationStarter_change(activity));
			}
		}

		// bind pref_locale
		{
			// pref_locale must exist in pref_iface; unlike the other preferences here it is used
			// without a null check.
			final ListPreference pref_locale = (ListPreference) findPreference(getString(R.string.pref_locale_key));
			SettingsCommonActivity.bindPreferenceSummaryToValue(pref_locale);
			pref_locale.setOnPreferenceChangeListener((preference, newValue) -> {
				// Posted so it runs after the new locale is saved. Configuration and
				// locale-specific strings are reloaded, then the activity restarts with its own
				// intent so the whole screen uses the new language.
				new Handler().post(() -> {
					App.updateConfigurationWithPreferencesLocale();
					ChangeLanguageHelper.notifyLocaleChanged();
					U$LocaleSpecificStrings.reload();
					final Activity _activity = getActivity();
					_activity.finish();
					startActivity(_activity.getIntent());
				});
				return true;
			});
		}

		// bind pref_freeSpaceUnit
		{
			final ListPreference pref_freeSpaceUnit = (ListPreference) findPreference(getString(R.string.pref_freeSpaceUnit_key));
			SettingsCommonUtil.freeSpaceUnitSetup(pref_freeSpaceUnit);
		}
	}
}

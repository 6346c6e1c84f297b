package yuku.perekammp3.ac.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.ChangeLanguageHelper;

public class BaseActivityCommonUtil {
	public static final String TAG = BaseActivityCommonUtil.class.getSimpleName();

	/**
	 * Uses the resource default when the preference was never set.
	 */
	public static void applyAlwaysPortraitOrientationSettingFromPreferences(Activity activity) {
		final boolean alwaysPortraitDefaultValue = App.context.getResources().getBoolean(R.bool.pref_alwaysPortrait_default);
		final boolean alwaysPortrait = Preferences.getBoolean(App.context.getString(R.string.pref_alwaysPortrait_key), alwaysPortraitDefaultValue);
		applyAlwaysPortraitOrientationSetting(activity, alwaysPortrait);
	}

	/**
	 * Restarts the activity when the locale serial counter differs from the one it has seen, and
	 * returns the current counter, so that coming back here would not trigger restart again unnecessarily.
	 */
	public static int restartIfLocaleChanged(Activity activity, int lastKnownLocaleSerialNumber) {
		final int currentLocaleSerialNumber = ChangeLanguageHelper.getLocaleSerialCounter();
		if (lastKnownLocaleSerialNumber != currentLocaleSerialNumber) {
			// restart
			AppLog.d(TAG, "Restarting activity " + activity.getClass().getName() + " because of locale change " + lastKnownLocaleSerialNumber + " -> " + currentLocaleSerialNumber);

			Intent intent = activity.getIntent();
			// Relaunches a fresh instance with the same intent, extras included, and closes this
			// one.
			activity.finish();
			activity.startActivity(intent);
		}
		return currentLocaleSerialNumber;
	}

	public static void applyAlwaysPortraitOrientationSetting(Activity activity, boolean alwaysPortrait) {
		if (alwaysPortrait) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// UNSPECIFIED hands orientation back to the system, undoing an earlier portrait lock.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}

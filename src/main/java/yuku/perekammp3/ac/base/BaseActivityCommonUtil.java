/*
 * Applies the portrait-lock preference to an activity: the preference-reading method looks up the
 * stored flag, falling back to a boolean resource default, and hands it to the method that sets
 * the requested orientation.
 */
package yuku.perekammp3.ac.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;

public class BaseActivityCommonUtil {
	public static final String TAG = BaseActivityCommonUtil.class.getSimpleName();

	public static void applyAlwaysPortraitOrientationSettingFromPreferences(Activity activity) {
		final boolean alwaysPortraitDefaultValue = App.context.getResources().getBoolean(R.bool.pref_alwaysPortrait_default);
		final boolean alwaysPortrait = Preferences.getBoolean(App.context.getString(R.string.pref_alwaysPortrait_key), alwaysPortraitDefaultValue);
		applyAlwaysPortraitOrientationSetting(activity, alwaysPortrait);
	}

	public static void applyAlwaysPortraitOrientationSetting(Activity activity, boolean alwaysPortrait) {
		if (alwaysPortrait) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// UNSPECIFIED lets the system pick the orientation again, which undoes an earlier
			// portrait lock on the same activity.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}

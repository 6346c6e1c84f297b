package yuku.perekammp3.ac.base;

import android.content.Intent;
import android.os.Bundle;

import com.example.android.supportv7.app.AppCompatPreferenceActivity;

import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.ChangeLanguageHelper;

/**
 * Preference activity counterpart of {@link BaseActivity}: it restarts itself when the language
 * setting has changed since it was created, and applies the always portrait setting on every resume.
 */
public abstract class BasePreferenceActivity extends AppCompatPreferenceActivity {
	public static final String TAG = BasePreferenceActivity.class.getSimpleName();

	private int lastKnownLocaleSerialNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lastKnownLocaleSerialNumber = ChangeLanguageHelper.getLocaleSerialCounter();
	}

	@Override
	protected void onStart() {
		super.onStart();

		final int currentLocaleSerialNumber = ChangeLanguageHelper.getLocaleSerialCounter();
		if (lastKnownLocaleSerialNumber != currentLocaleSerialNumber) {
			// restart
			AppLog.d(TAG, "Restarting activity " + this.getClass().getName() + " because of locale change " + lastKnownLocaleSerialNumber + " -> " + currentLocaleSerialNumber);

			// remember, so that coming back here would not trigger restart again unnecessarily
			lastKnownLocaleSerialNumber = currentLocaleSerialNumber;

			// restart
			Intent intent = getIntent();
			// Relaunches a fresh instance with the same intent, extras included, and closes this
			// one.
			finish();
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		BaseActivityCommonUtil.applyAlwaysPortraitOrientationSettingFromPreferences(this);
	}
}

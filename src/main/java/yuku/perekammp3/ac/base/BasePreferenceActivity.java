package yuku.perekammp3.ac.base;

import android.os.Bundle;

import com.example.android.supportv7.app.AppCompatPreferenceActivity;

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

		lastKnownLocaleSerialNumber = BaseActivityCommonUtil.restartIfLocaleChanged(this, lastKnownLocaleSerialNumber);
	}

	@Override
	protected void onResume() {
		super.onResume();

		BaseActivityCommonUtil.applyAlwaysPortraitOrientationSettingFromPreferences(this);
	}
}

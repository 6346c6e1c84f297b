package yuku.perekammp3.ac.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;

import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.ChangeLanguageHelper;

/**
 * Base activity that restarts itself when the language setting has changed
 * since it was created.
 *
 * On every resume, the user's preference for the always portrait setting is applied.
 */
public abstract class BaseActivity extends AppCompatActivity {
	public static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Locale serial counter seen when this instance was created; onStart compares it with the
	 * current one to detect a language change.
	 */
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

	/**
	 * When this is the task root, the task is rebuilt as well, because there is no parent below it
	 * to return to.
	 */
	protected void navigateUp() {
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (upIntent == null) {
			// If we can't determine the parent of this Activity, we
			// still support Navigate Up by simply finishing the Activity.
			finish();
		} else if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
			// This activity is NOT part of this app's task, so create a new task when navigating up
			TaskStackBuilder.create(this)
				.addNextIntentWithParentStack(upIntent)
				.startActivities();
		} else {
			// This activity IS part of this app's task, so simply navigate up to the logical parent
			NavUtils.navigateUpTo(this, upIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied on every resume, so a preference changed while this activity was in the
		// background takes effect when it returns.
		BaseActivityCommonUtil.applyAlwaysPortraitOrientationSettingFromPreferences(this);
	}

}

/*
 * Answers a launcher's create-shortcut request. It returns RESULT_OK with the shortcut extras
 * (target intent, label, bitmap icon) and finishes at once without showing anything.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import yuku.perekammp3.App;
import yuku.perekammp3.R;

public class ShortcutToggleCreateActivity extends Activity {
	public static final String TAG = ShortcutToggleCreateActivity.class.getSimpleName();
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent());
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_label_toggle));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_mp3recorder_shortcut_toggle));
		setResult(RESULT_OK, intent);

		finish();
	}
	
	Intent getShortcutIntent() {
		// Tapping the shortcut opens ShortcutToggleClickActivity, which toggles recording.
		// NEW_TASK lets that activity start from the launcher outside any existing task.
		Intent res = new Intent(App.context, ShortcutToggleClickActivity.class);
		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return res;
	}
}

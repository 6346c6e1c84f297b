/*
 * Extends the share chooser so that the intent the user picks gets a default email subject and
 * recipient, both kept in preferences. Two options-menu items open input dialogs that edit those
 * two preferences. The processChosenIntent override reads them again each time it runs, so an edit
 * applies to the next target chosen.
 */
package yuku.perekammp3.ac;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;

import yuku.afw.App;
import yuku.afw.storage.Preferences;
import yuku.perekammp3.R;
import yuku.perekammp3.storage.Prefkey;

public class ShareActivityWithDefaults extends ShareActivity {
	public static final String TAG = ShareActivityWithDefaults.class.getSimpleName();

	/**
	 * Packs the intent to share and the chooser title as EXTRA_INTENT and EXTRA_TITLE of an intent
	 * for this activity. It is built from the application context, so it carries no caller
	 * activity.
	 */
	public static Intent createIntent(Intent intent, String title) {
		Intent res = new Intent(App.context, ShareActivityWithDefaults.class);
		res.putExtra(Intent.EXTRA_INTENT, intent);
		res.putExtra(Intent.EXTRA_TITLE, title);
		return res;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ac_share_with_defaults, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Each item edits one preference, with a keyboard suited to it: email-subject text for the
		// subject, email-address text for the recipient.
		if (itemId == R.id.menuSubject) {
			inputDialog(Prefkey.email_default_subject, getString(R.string.share_default_subject), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
		} else if (itemId == R.id.menuTo) {
			inputDialog(Prefkey.email_default_to, getString(R.string.share_default_to), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else {
			// Any other item falls through to the inherited menu handling.
			return super.onOptionsItemSelected(item);
		}
		
		// Returning true marks the subject and recipient items as handled here.
		return true;
	}

	/**
	 * Shows a dialog prefilled with the stored value. Cancel leaves the preference untouched.
	 */
	void inputDialog(final Prefkey prefkey, String title, int input_type) {
		new MaterialDialog.Builder(this)
			.title(title)
			.positiveText(R.string.ok)
			.inputType(input_type)
			.input(null, Preferences.getString(prefkey), new MaterialDialog.InputCallback() {
				@Override public void onInput(MaterialDialog dialog, CharSequence input) {
					String value = input.toString();
					// Blank input removes the key instead of storing an empty string, which
					// processChosenIntent then skips.
					if (TextUtils.isEmpty(value)) {
						Preferences.remove(prefkey);
					} else {
						Preferences.setString(prefkey, value);
					}
				}
			})
			.negativeText(R.string.cancel)
			.show();
	}
	
	@Override
	protected Intent processChosenIntent(Intent intent) {
		String subject = Preferences.getString(Prefkey.email_default_subject);
		if (!TextUtils.isEmpty(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		String to = Preferences.getString(Prefkey.email_default_to);
		if (!TextUtils.isEmpty(to)) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
		}
		return intent;
	}
}

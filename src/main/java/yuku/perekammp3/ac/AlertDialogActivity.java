package yuku.perekammp3.ac;

import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import yuku.afw.App;
import yuku.perekammp3.ac.base.BaseActivity;

/**
 * Shows a message in a dialog, from places that have no activity of their own (a service) or
 * that want a confirmation before leaving the app. The activity finishes when the dialog goes away.
 */
public class AlertDialogActivity extends BaseActivity {
	public static final String TAG = AlertDialogActivity.class.getSimpleName();

	private static final String EXTRA_title = "title";
	private static final String EXTRA_message = "message";
	private static final String EXTRA_positiveText = "positiveText";
	private static final String EXTRA_negativeText = "negativeText";
	private static final String EXTRA_onPositive = "onPositive";

	/** A message with an OK button. title may be null. */
	public static Intent createOkIntent(String title, String message) {
		return createAskIntent(title, message, null, null, null);
	}

	/**
	 * A message with a positive and a negative button. On the positive answer, onPositive is started.
	 * title may be null.
	 */
	public static Intent createAskIntent(String title, String message, String positiveText, String negativeText, Intent onPositive) {
		Intent res = new Intent(App.context, AlertDialogActivity.class);
		res.putExtra(EXTRA_title, title);
		res.putExtra(EXTRA_message, message);
		res.putExtra(EXTRA_positiveText, positiveText);
		res.putExtra(EXTRA_negativeText, negativeText);
		res.putExtra(EXTRA_onPositive, onPositive);
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final String title = intent.getStringExtra(EXTRA_title);
		final String message = intent.getStringExtra(EXTRA_message);
		final String positiveText = intent.getStringExtra(EXTRA_positiveText);
		final String negativeText = intent.getStringExtra(EXTRA_negativeText);
		final Intent onPositive = intent.getParcelableExtra(EXTRA_onPositive);

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
			.content(message)
			.positiveText(positiveText != null ? positiveText : getString(android.R.string.ok))
			.onPositive((dialog, which) -> {
				if (onPositive != null) {
					startActivity(onPositive);
				}
			})
			// every way out of the dialog (buttons, back, touch outside) ends this activity
			.dismissListener(dialog -> finish());

		if (title != null) {
			builder.title(title);
		}
		if (negativeText != null) {
			builder.negativeText(negativeText);
		}

		builder.show();
	}
}

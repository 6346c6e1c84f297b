package yuku.perekammp3.locale.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import yuku.afw.V;
import yuku.perekammp3.R;
import yuku.perekammp3.locale.bundle.BundleScrubber;
import yuku.perekammp3.locale.bundle.PluginBundleManager;

/**
 * Lets the user pick one of four recorder actions and returns it to the host as the fire bundle
 * plus a blurb.
 */
public class EditFireActivity extends AbstractPluginActivity {
	private EditFireActivity$ActionAdapter actionAdapter;
	private Spinner actionSpinner;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both the intent and its inner bundle are scrubbed before any extra is read from them.
		BundleScrubber.scrub(getIntent());
		final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(localeBundle);

		setContentView(R.layout.ac_fire);

		actionSpinner = V.get(this, R.id.spAction);
		actionSpinner.setAdapter(actionAdapter = new EditFireActivity$ActionAdapter(this));

		// The incoming bundle preselects only on first creation. After recreation the spinner
		// keeps its own restored selection.
		if (savedInstanceState == null) {
			if (PluginBundleManager.isFireBundle(localeBundle)) {
				String action = localeBundle.getString("yuku.perekammp3.locale.extra.ACTION");
				actionSpinner.setSelection(actionAdapter.getActionPosition(action));
			}
		}
	}

	/**
	 * The result must be set before super.finish() for the host to receive it. A cancelled edit
	 * sets no result.
	 */
	@Override public void finish() {
		if (!isCancelled()) {
			String action = actionAdapter.getActionValue(actionSpinner.getSelectedItemPosition());

			final Intent resultIntent = new Intent();
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginBundleManager.createFireBundle(action));
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncateBlurb(getApplicationContext(), actionAdapter.getActionLabel(action)));
			setResult(Activity.RESULT_OK, resultIntent);
		}

		super.finish();
	}

	/**
	 * Cuts text to the maximum blurb length from resources. For example, a limit of 60 keeps the
	 * first 60 characters of a longer label.
	 */
	static String truncateBlurb(Context context, String text) {
		int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
		return text.length() > maxBlurbLength ? text.substring(0, maxBlurbLength) : text;
	}

}

package yuku.perekammp3.locale.ac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import yuku.afw.V;
import yuku.perekammp3.R;
import yuku.perekammp3.locale.bundle.BundleScrubber;
import yuku.perekammp3.locale.bundle.PluginBundleManager;

/**
 * This is the "edit" activity for the Locale Plug-in
 */
public final class EditQueryActivity extends AbstractPluginActivity {
	private Spinner statusSpinner;
	private EditQueryActivity$StatusAdapter statusAdapter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both the intent and its inner bundle are scrubbed before any extra is read from them.
		BundleScrubber.scrub(getIntent());
		final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(localeBundle);

		setContentView(R.layout.ac_query);

		statusSpinner = V.get(this, R.id.spStatus);
		statusSpinner.setAdapter(statusAdapter = new EditQueryActivity$StatusAdapter(this));

		// Preselect from the incoming bundle only on first creation, not after recreation.
		if (savedInstanceState == null) {
			if (PluginBundleManager.isQueryStatusBundle(localeBundle)) {
				String statusValue = localeBundle.getString("yuku.perekammp3.locale.extra.QUERY_STATUS");
				statusSpinner.setSelection(statusAdapter.getStatusPosition(statusValue));
			}
		}
	}

	/**
	 * Same result flow as the fire screen, except the status blurb is passed through without
	 * truncation.
	 */
	@Override public void finish() {
		if (!isCancelled()) {
			String statusValue = statusAdapter.getStatusValue(statusSpinner.getSelectedItemPosition());

			final Intent resultIntent = new Intent();
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginBundleManager.createQueryStatusBundle(statusValue));
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", statusAdapter.getStatusLabel(statusValue));
			setResult(Activity.RESULT_OK, resultIntent);
		}

		super.finish();
	}

}

/*
 * Lets the user pick the recording status a condition should match: recording, paused or not
 * recording, saved as "yes", "pause" or "no". It preselects the spinner from the incoming bundle
 * on first creation. On finish, unless cancelled, it returns a query-status bundle and a blurb.
 * The nested adapter keeps spinner positions, status strings and blurb texts in step.
 */
package yuku.perekammp3.locale.ac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import yuku.afw.V;
import yuku.afw.widget.EasyAdapter;
import yuku.perekammp3.R;
import yuku.perekammp3.locale.bundle.BundleScrubber;
import yuku.perekammp3.locale.bundle.PluginBundleManager;

/**
 * This is the "edit" activity for the Locale Plug-in
 */
public final class EditQueryActivity extends AbstractPluginActivity {
	private Spinner statusSpinner;
	private StatusAdapter statusAdapter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The outer intent and the nested bundle are both scrubbed before anything is read from
		// them.
		BundleScrubber.clearIfUnreadable(getIntent());
		final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.clearIfUnreadable(localeBundle);

		setContentView(R.layout.ac_query);

		statusSpinner = V.get(this, R.id.spStatus);
		statusSpinner.setAdapter(statusAdapter = new StatusAdapter(this));

		// Applying the saved status only on first creation keeps a selection restored after
		// recreation intact.
		if (savedInstanceState == null) {
			// Besides checking the bundle's form, this keeps getString from being called on a
			// missing bundle.
			if (PluginBundleManager.isQueryStatusBundle(localeBundle)) {
				String statusValue = localeBundle.getString("yuku.perekammp3.locale.extra.QUERY_STATUS");
				statusSpinner.setSelection(statusAdapter.getStatusPosition(statusValue));
			}
		}
	}

	/**
	 * No result is set when cancelled; otherwise the currently selected status is saved.
	 */
	@Override public void finish() {
		if (!isCancelled()) {
			String statusValue = statusAdapter.getStatusValue(statusSpinner.getSelectedItemPosition());

			final Intent resultIntent = new Intent();
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginBundleManager.createQueryStatusBundle(statusValue));
			// Unlike the action screen, this blurb is passed on at its full length with no
			// truncation.
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", statusAdapter.getStatusLabel(statusValue));
			setResult(Activity.RESULT_OK, resultIntent);
		}

		super.finish();
	}


	static class StatusAdapter extends EasyAdapter {
		final EditQueryActivity activity;

		/**
		 * Index order sets the spinner positions and must match getStatusPosition and
		 * getStatusValue: 0 yes, 1 pause, 2 no.
		 */
		final int[] labelIds = {
			R.string.plugin_setting_record_query_status_value_yes,
			R.string.plugin_setting_record_query_status_value_pause,
			R.string.plugin_setting_record_query_status_value_no,
		};

		StatusAdapter(EditQueryActivity activity) {
			this.activity = activity;
		}

		@Override public View newView(int position, ViewGroup parent) {
			return activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
		}

		@Override public View newDropDownView(int position, ViewGroup parent) {
			return activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}

		@Override public void bindView(View view, int position, ViewGroup parent) {
			TextView text1 = V.get(view, android.R.id.text1);
			text1.setText(labelIds[position]);
		}

		@Override public int getCount() {
			return labelIds.length;
		}

		/**
		 * An unknown status string selects position 0, which is "yes".
		 */
		public int getStatusPosition(String status) {
			switch (status) {
				case "yes":
					return 0;
				case "pause":
					return 1;
				case "no":
					return 2;
				default:
					return 0;
			}
		}

		/**
		 * Any other position, including -1 when nothing is selected, maps back to "yes".
		 */
		public String getStatusValue(int position) {
			switch (position) {
				case 0:
					return "yes";
				case 1:
					return "pause";
				case 2:
					return "no";
				default:
					return "yes";
			}
		}

		/**
		 * Returns the blurb string for a status, or the literal "undefined" for any other value.
		 */
		public String getStatusLabel(String status) {
			switch (status) {
				case "yes":
					return activity.getString(R.string.plugin_setting_record_query_status_value_yes_blurb);
				case "pause":
					return activity.getString(R.string.plugin_setting_record_query_status_value_pause_blurb);
				case "no":
					return activity.getString(R.string.plugin_setting_record_query_status_value_no_blurb);
				default:
					return "undefined";
			}
		}

	}
}

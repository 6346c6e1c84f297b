/*
 * Lets the user pick one of four recording actions (record, pause, resume, stop) for a plugin
 * setting. On first creation it preselects the spinner from the incoming bundle. On finish, unless
 * cancelled, it returns an intent holding a new action bundle and a length-limited blurb. The
 * nested adapter maps between spinner positions, action strings and blurb texts, so its three
 * mappings and its label order must stay in step.
 */
package yuku.perekammp3.locale.ac;

import android.app.Activity;
import android.content.Context;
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

public class EditFireActivity extends AbstractPluginActivity {
	private ActionAdapter actionAdapter;
	private Spinner actionSpinner;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent and then its nested bundle are each scrubbed before any extra is read from
		// them.
		BundleScrubber.clearIfUnreadable(getIntent());
		final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.clearIfUnreadable(localeBundle);

		setContentView(R.layout.ac_fire);

		actionSpinner = V.get(this, R.id.spAction);
		actionSpinner.setAdapter(actionAdapter = new ActionAdapter(this));

		// The bundle is applied only on first creation, so a selection restored after recreation
		// is not overwritten.
		if (savedInstanceState == null) {
			// This check also guards against a missing bundle before getString is called on it.
			if (PluginBundleManager.isActionBundle(localeBundle)) {
				String action = localeBundle.getString("yuku.perekammp3.locale.extra.ACTION");
				actionSpinner.setSelection(actionAdapter.getActionPosition(action));
			}
		}
	}

	/**
	 * The result is set before super.finish so it goes back with the finishing activity; when
	 * cancelled no result is set at all.
	 */
	@Override public void finish() {
		if (!isCancelled()) {
			String action = actionAdapter.getActionValue(actionSpinner.getSelectedItemPosition());

			final Intent resultIntent = new Intent();
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginBundleManager.createActionBundle(action));
			// The blurb comes from the action string, not the spinner label, and is cut to the
			// resource limit.
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncateBlurb(getApplicationContext(), actionAdapter.getActionLabel(action)));
			setResult(Activity.RESULT_OK, resultIntent);
		}

		super.finish();
	}

	/**
	 * Cuts text to at most the configured maximum length; for example, with a maximum of 60 a
	 * 75-character label keeps its first 60 characters, while a 40-character label is returned
	 * unchanged.
	 */
	static String truncateBlurb(Context context, String text) {
		int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
		return text.length() > maxBlurbLength ? text.substring(0, maxBlurbLength) : text;
	}


	static class ActionAdapter extends EasyAdapter {
		final EditFireActivity activity;

		/**
		 * Index order defines the spinner positions and must match getActionPosition and
		 * getActionValue: 0 record, 1 pause, 2 resume, 3 stop.
		 */
		final int[] labelIds = {
			R.string.plugin_setting_action_value_record,
			R.string.plugin_setting_action_value_pause,
			R.string.plugin_setting_action_value_resume,
			R.string.plugin_setting_action_value_stop,
		};

		ActionAdapter(EditFireActivity activity) {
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
		 * Any unrecognised action string falls back to position 0, so the spinner shows record.
		 */
		public int getActionPosition(String action) {
			switch (action) {
				case "record":
					return 0;
				case "pause":
					return 1;
				case "resume":
					return 2;
				case "stop":
					return 3;
				default:
					return 0;
			}
		}

		/**
		 * Positions outside 0 to 3, such as -1 when nothing is selected, map to "record".
		 */
		public String getActionValue(int position) {
			switch (position) {
				case 0:
					return "record";
				case 1:
					return "pause";
				case 2:
					return "resume";
				case 3:
					return "stop";
				default:
					return "record";
			}
		}

		/**
		 * Returns the separate blurb strings rather than the spinner labels; an unknown action
		 * yields the literal "undefined".
		 */
		public String getActionLabel(String action) {
			switch (action) {
				case "record":
					return activity.getString(R.string.plugin_setting_action_value_record_blurb);
				case "pause":
					return activity.getString(R.string.plugin_setting_action_value_pause_blurb);
				case "resume":
					return activity.getString(R.string.plugin_setting_action_value_resume_blurb);
				case "stop":
					return activity.getString(R.string.plugin_setting_action_value_stop_blurb);
				default:
					return "undefined";
			}
		}

	}
}

package yuku.perekammp3.locale.ac;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yuku.afw.V;
import yuku.afw.widget.EasyAdapter;
import yuku.perekammp3.R;

/**
 * Spinner adapter for the fire actions. The order of labelIds must match the positions used by
 * getActionPosition and getActionValue.
 */
class EditFireActivity$ActionAdapter extends EasyAdapter {
	final EditFireActivity activity;

	final int[] labelIds = {
		R.string.plugin_setting_action_value_record,
		R.string.plugin_setting_action_value_pause,
		R.string.plugin_setting_action_value_resume,
		R.string.plugin_setting_action_value_stop,
	};

	EditFireActivity$ActionAdapter(EditFireActivity activity) {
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
	 * An unrecognized action selects position 0 ("record"). getActionValue likewise maps any
	 * out-of-range position to "record", so the two are inverses only for the four known actions.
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
	 * Text used as the host's blurb. An unrecognized action gives "undefined".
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

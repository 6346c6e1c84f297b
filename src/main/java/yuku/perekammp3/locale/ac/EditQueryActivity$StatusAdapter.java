package yuku.perekammp3.locale.ac;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yuku.afw.V;
import yuku.afw.widget.EasyAdapter;
import yuku.perekammp3.R;

/**
 * labelIds order must stay yes, pause, no to match getStatusPosition and getStatusValue. The same
 * strings are compared in QueryReceiver.
 */
class EditQueryActivity$StatusAdapter extends EasyAdapter {
	final EditQueryActivity activity;

	final int[] labelIds = {
		R.string.plugin_setting_record_query_status_value_yes,
		R.string.plugin_setting_record_query_status_value_pause,
		R.string.plugin_setting_record_query_status_value_no,
	};

	EditQueryActivity$StatusAdapter(EditQueryActivity activity) {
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
	 * An unrecognized status selects position 0 ("yes"). getStatusValue also maps out-of-range
	 * positions to "yes".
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
	 * Blurb text for the host. An unrecognized status gives "undefined".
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

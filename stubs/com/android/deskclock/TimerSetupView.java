// Stand-in for AOSP DeskClock's TimerSetupView duration entry (not served by any registry), built in code.
package com.android.deskclock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Entry of a duration as hours, minutes and seconds, one NumberPicker each.
 */
public class TimerSetupView extends LinearLayout {
	static final int MAX_HOURS = 99;

	private final NumberPicker hours;
	private final NumberPicker minutes;
	private final NumberPicker seconds;

	public TimerSetupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		hours = addPicker(MAX_HOURS, "h");
		minutes = addPicker(59, "m");
		seconds = addPicker(59, "s");
	}

	private NumberPicker addPicker(int max, String unit) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setFormatter(value -> String.format("%02d", value));
		addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView label = new TextView(getContext());
		label.setText(unit);
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		label.setPadding(pad, 0, 2 * pad, 0);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return picker;
	}

	/** @return the entered duration in seconds */
	public int getTime() {
		// losing focus commits a value typed into a picker's text field
		hours.clearFocus();
		minutes.clearFocus();
		seconds.clearFocus();
		return hours.getValue() * 3600 + minutes.getValue() * 60 + seconds.getValue();
	}

	/** Shows a duration given in seconds; longer than the hours allow shows the longest. */
	public void setTime(int totalSeconds) {
		if (totalSeconds < 0) totalSeconds = 0;
		if (totalSeconds / 3600 > MAX_HOURS) totalSeconds = MAX_HOURS * 3600 + 59 * 60 + 59;
		hours.setValue(totalSeconds / 3600);
		minutes.setValue(totalSeconds / 60 % 60);
		seconds.setValue(totalSeconds % 60);
	}
}

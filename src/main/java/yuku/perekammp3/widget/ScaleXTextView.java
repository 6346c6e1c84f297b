/*
 * A TextView that reads an integer percentage from an XML attribute and applies it as the
 * horizontal text scale. Views built in code without attributes keep the default scale.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import yuku.perekammp3.R;

public class ScaleXTextView extends TextView {
	public static final String TAG = ScaleXTextView.class.getSimpleName();

	public ScaleXTextView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaleXTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaleXTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaleXTextView);
			// A missing attribute defaults to 100, which gives a scale of 1.0; a value of 75 gives
			// setTextScaleX(0.75).
			int pct = a.getInteger(R.styleable.ScaleXTextView_scaleXPercent, 100);
			a.recycle();

			setTextScaleX(pct / 100f);
		}
	}
}

/*
 * Draws a horizontal level meter as ten cells, whose edges come from a fixed table of sample
 * amplitudes. update clamps each new peak sample to zero or more, stores it as current, keeps a
 * held peak that decays after a set number of calls, and asks for a redraw. onDraw then fills each
 * cell up to current: cells 0 to 5 are green, 6 to 8 yellow and 9 red.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioMeter extends View {
	public static final String TAG = AudioMeter.class.getSimpleName();

	/**
	 * Eleven ascending edges for ten cells, where cell i spans minLevels[i] to minLevels[i+1]; the
	 * last edge is the largest 16-bit sample value.
	 */
	static int[] minLevels = {1096, 2410, 3985, 5871, 8122, 10806, 13997, 17782, 22260, 27545, 32767};

	float density;
	Paint paintGreen, paintYellow, paintRed;
	int current;
	int displayPeak; // decaying peak
	int recentMaxPeak; // counter since last updating the decaying peak
	int recentMaxLifetime = 10;

	public AudioMeter(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;

		paintGreen = new Paint();
		paintGreen.setStyle(Paint.Style.FILL);
		paintGreen.setColor(0xff4caf50);

		paintYellow = new Paint();
		paintYellow.setStyle(Paint.Style.FILL);
		paintYellow.setColor(0xffffeb3b);

		paintRed = new Paint();
		paintRed.setStyle(Paint.Style.FILL);
		paintRed.setColor(0xfff44336);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// logic here is: draw rect[cellMin, min(cellMax, current)]

		int w = getWidth();
		int h = getHeight();
		// p is an inset of about 1.33 dp on every side, so that neighbouring cells stay visibly
		// apart.
		float cell = (float) w / 10;
		float p = 1.33f * density;

		for (int i = 0; i < 10; i++) {
			final int cellMin = minLevels[i];
			final int cellMax = minLevels[i + 1];
			// The edges ascend, so once current is at or below a cell's lower edge, no later cell
			// can be lit.
			if (current <= cellMin) break;

			final float x0 = (cell * i);

			final Paint paint;
			if (i < 6) paint = paintGreen;
			else if (i < 9) paint = paintYellow;
			else paint = paintRed;

			if (current >= cellMax) {
				canvas.drawRect(x0 + p, p, x0 + cell - p, h - p, paint);
			} else {
				// A partly filled cell is filled in proportion: current 1753 in cell 0 fills
				// (1753-1096)/(2410-1096) = 0.5 of the cell width.
				canvas.drawRect(x0 + p, p, (float) (current - cellMin) / (cellMax - cellMin) * cell + x0 - p, h - p, paint);
			}
		}
	}

	public void update(int new_maxSample) {
		if (new_maxSample < 0) new_maxSample = 0;
		// A new high is shown at once and held for recentMaxLifetime calls.
		if (new_maxSample > displayPeak) {
			// update immediately
			recentMaxPeak = recentMaxLifetime;
			displayPeak = new_maxSample;
		} else {
			// Each lower sample counts the hold down; at zero, the held peak drops to the latest
			// sample.
			if (recentMaxPeak > 0) recentMaxPeak--;
			if (recentMaxPeak == 0) {
				displayPeak = new_maxSample;
			}
		}

		current = new_maxSample;
		invalidate();
	}
}

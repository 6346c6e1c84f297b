/*
 * Draws a horizontal ten-segment level bar: update stores the latest level, clamped at zero,
 * refreshes the peak-hold counters and calls invalidate, and onDraw then fills segments left to
 * right against the xmin thresholds.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Meteran extends View {
	public static final String TAG = Meteran.class.getSimpleName();

	/**
	 * Eleven ascending boundaries enclose ten segments; segment i spans xmin[i] to xmin[i+1], and
	 * a level at or below 1096 lights nothing.
	 */
	static int[] xmin = new int[] {1096, 2410, 3985, 5871, 8122, 10806, 13997, 17782, 22260, 27545, 32767};

	Paint paintIjo;
	Paint paintKuning;
	Paint paintMerah;

	public Meteran(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	float density;
	private void init() {
		density = getResources().getDisplayMetrics().density;

		paintIjo = new Paint();
		paintIjo.setStyle(Paint.Style.FILL);
		paintIjo.setColor(0xff80ff80);
		paintKuning = new Paint();
		paintKuning.setStyle(Paint.Style.FILL);
		paintKuning.setColor(0xffffff25);
		paintMerah = new Paint();
		paintMerah.setStyle(Paint.Style.FILL);
		paintMerah.setColor(0xffE70000);
	}
	
	@Override protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xff202020);
		
		final int sw = getWidth();
		final int sh = getHeight();
		
		float x = sw / 10.f;
		
		final float gap = 1.33f * density;
		
		for (int i = 0; i < 10; i++) {
			int from = xmin[i];
			int to = xmin[i + 1];
			// Segments fill strictly in order, so the first segment the level does not exceed ends
			// the loop. For kini 3000, segment 1 (2410 to 3985) is filled to 590/1575 of its
			// width, about 0.37.
			if (kini > from) {
				float xx = x * i;
				Paint pnt;
				if (i < 6) {
					pnt = paintIjo;
				} else if (i < 9) {
					pnt = paintKuning;
				} else {
					pnt = paintMerah;
				}
				if (kini >= to) {
					canvas.drawRect(xx + gap, gap, xx + x - gap, sh - gap, pnt);
				} else {
					// partially filled segment
					canvas.drawRect(xx + gap, gap, xx + x * ((float) (kini - from) / (to - from)) - gap, sh - gap, pnt);
				}
			} else {
				break;
			}
		}
	}

	int kini;
	public void update(int kini) {
		if (kini < 0) kini = 0;

		// A new high resets the hold countdown to recentMaxLifetime; otherwise each call counts
		// down, and once it reaches zero displayPeak follows the current level.
		if (kini > displayPeak) {
			recentMaxPeak = recentMaxLifetime;
			displayPeak = kini;
		} else {
			if (recentMaxPeak > 0) recentMaxPeak--;
			if (recentMaxPeak == 0) displayPeak = kini;
		}

		this.kini = kini;
		invalidate();
	}

	int displayPeak;
	int recentMaxLifetime = 10;
	int recentMaxPeak;
}

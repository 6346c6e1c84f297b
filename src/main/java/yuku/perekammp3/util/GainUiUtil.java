/*
 * Converts between gain in decibels and an 81-step progress value, and formats gain as text.
 */
package yuku.perekammp3.util;

public class GainUiUtil {
	public static int gainToProgress(float gain) {
		// Clamps to -20..+20 dB in half-dB steps: 3.5 dB gives 3.5*2+40 = 47.
		return gain <= -20? 0: gain >= 20? 80: (int) (gain * 2 + 40);
	}
	
	public static float progressToGain(int progress) {
		return progress / 2.f - 20.f;
	}
	
	public static String formatGain(float gain) {
		return gain == 0? "0.0 dB"
			: gain > 0? String.format("+%.1f dB", gain)
			: String.format("\u2013%.1f dB", -gain); // with unicode \u2013 en dash
	}
}

/*
 * Connects seek bar drags to the player. While a drag runs, the label follows the thumb and
 * maySetProgress is off. On release the last dragged value, in 100 ms units, goes to seekTo.
 */
package yuku.perekammp3.ac;

import android.widget.SeekBar;

import yuku.perekammp3.U;

class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {
	final PlaybackActivity activity;
	/**
	 * -1 means no drag value since the touch began, so no seek happens.
	 */
	int terpasang;
	
	PlaybackSeekListener(final PlaybackActivity activity) {
		this.activity = activity;
		terpasang = -1;
	}

	@Override public void onStopTrackingTouch(final SeekBar seekBar) {
		if (terpasang != -1 && activity.playing != null) {
			activity.player.seekTo(terpasang * 100);
		}
		
		activity.maySetProgress = true;
	}

	@Override public void onStartTrackingTouch(final SeekBar seekBar) {
		terpasang = -1;
		
		activity.maySetProgress = false;
	}

	@Override public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (fromUser) {
			
			if (activity.playing != null) {
				// progress*100 is milliseconds and /1000 gives seconds, e.g. 457 gives 45.
				String s = U.formatDuration(progress * 100 / 1000);
				activity.lPosition.setText(s);
			}
			
			terpasang = progress;
		}
	}
}

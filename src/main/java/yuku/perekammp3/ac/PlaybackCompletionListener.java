/*
 * Handles the end of playback. It marks the finished entry idle, fills the seek bar and the
 * position label, and clears the current entry. It then plays the chained nextToPlay entry, or
 * else calls disableProximityLockIfNeeded.
 */
package yuku.perekammp3.ac;

import android.media.MediaPlayer;

import yuku.perekammp3.U;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	final PlaybackActivity activity;
	
	PlaybackCompletionListener(final PlaybackActivity activity) {
		this.activity = activity;
	}

	@Override public void onCompletion(final MediaPlayer inputMp) {
		if (activity.playing != null) {
			// Captured before playing is nulled so nextToPlay can still be read.
			final PlaybackActivity.Entry ended = activity.playing;
			
			// set playing to null
			activity.autoPauseWhenCalling = false;
			activity.playing.state = PlaybackActivity.Entry.STATE_NONE;
			activity.adapter.notifyDataSetChanged();
			
			// take a look at seekBar -- should we set it to 0 or 100%?
			final int max = activity.seekbar.getMax();
			// Skipped while the user drags the thumb.
			if (activity.maySetProgress) {
				activity.seekbar.setProgress(max);
			}
			activity.seekbar.setEnabled(false);

			// set the label "position"
			String s = U.formatDuration(max / 10);
			// Seek units are 100 ms, so max/10 is seconds, e.g. 1234 gives 123.
			activity.lPosition.setText(s);
			
			activity.playing = null;
			
			if (ended.nextToPlay != null) {
				activity.play(ended.nextToPlay);
			} else {
				activity.disableProximityLockIfNeeded();
			}
		}
	}
}

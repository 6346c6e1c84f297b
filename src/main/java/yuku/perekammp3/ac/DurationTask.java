/*
 * Walks a copy of the recordings on its own thread, using one MediaPlayer to set each entry's
 * duration in whole seconds. Entries passed to addPriorityEntry jump the queue, newest first.
 * Adapter refreshes are throttled to about one per 600 ms, with a final refresh at the end.
 * requestStop ends the walk after the current entry.
 */
package yuku.perekammp3.ac;

import android.media.MediaPlayer;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Background thread that fills durationInSeconds for each entry, reusing one MediaPlayer that it
 * releases when the walk ends.
 */
class DurationTask extends Thread {
	final PlaybackActivity activity;
	
	/**
	 * Copied, so later changes to the caller's list don't affect the walk.
	 */
	private final List recordings;
	/**
	 * Holds at most 10 requests; addPriorityEntry and run both lock it.
	 */
	private final List priorities;
	private boolean stopRequested = false;
	
	public DurationTask(PlaybackActivity activity, List recordings) {
		this.activity = activity;
		this.recordings = new LinkedList(recordings);
		priorities = new ArrayList();
	}

	public void addPriorityEntry(Entry entry) {
		synchronized (priorities) {
			if (!priorities.contains(entry)) priorities.add(entry);
			// Evicts the oldest request, so an 11th add keeps the latest 10.
			if (priorities.size() > 10) priorities.remove(0);
		}
	}
	
	public void requestStop() {
		stopRequested = true;
	}
	
	MediaPlayer mp = new MediaPlayer();
	
	Runnable notifyAdapter = () -> DurationTask.this.activity.adapter.notifyDataSetChanged();

	@Override public void run() {
		long lastNotifyAdapter = 0L;
		int count = 0;
		
		for (int i = 0; i < recordings.size();) {
			Entry entry;
			synchronized (priorities) {
				if (priorities.size() > 0) {
					// The newest request is taken, and i is not advanced, so the regular walk
					// resumes where it stopped.
					entry = (Entry) priorities.remove(priorities.size() - 1);
				} else {
					entry = (Entry) recordings.get(i);
					i += 1;
				}
			}
			
			// Skips entries already measured, with no sleep and no stop check.
			if (entry.processed) continue;
			
			try {
				mp.reset();
				mp.setDataSource(entry.file.getAbsolutePath());
				mp.prepare();
				
				// Milliseconds truncated to seconds, e.g. 61999 gives 61. On failure the entry
				// stays unprocessed.
				entry.durationInSeconds = mp.getDuration() / 1000;
				entry.processed = true;
				
				count += 1;
			} catch (Exception e) {
			}
			
			if (count > 0) {
				long now = SystemClock.uptimeMillis();
				// The first success notifies at once; later ones only after more than 600 ms.
				if (lastNotifyAdapter == 0 || now - lastNotifyAdapter > 600) {
					activity.runOnUiThread(notifyAdapter);
					lastNotifyAdapter = now;
					count = 0;
				}
			}
			
			if (stopRequested) break;
			
			SystemClock.sleep(80);
		}
		
		if (count > 0) {
			activity.runOnUiThread(notifyAdapter);
		}
		mp.release();
	}
}

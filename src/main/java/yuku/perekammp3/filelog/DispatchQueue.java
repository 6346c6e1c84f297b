package yuku.perekammp3.filelog;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a background thread with its own Looper and accepts Runnables for it. post blocks callers
 * until run has created the Handler, so it can be called right after construction.
 */
public class DispatchQueue extends Thread {
	public volatile Handler handler = null;
	private final Object lock = new Object();

	public DispatchQueue(final String threadName) {
		setName(threadName);
		start();
	}

	public void post(Runnable runnable) {
		post(runnable, 0);
	}

	/**
	 * A delay of zero or less posts at once; if the wait ends while the handler is still null, the
	 * runnable is dropped.
	 */
	public void post(Runnable runnable, long delay) {
		if (handler == null) {
			synchronized (lock) {
				if (handler == null) {
					try {
						lock.wait();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (handler == null) {
			return;
		}
		if (delay <= 0) {
			handler.post(runnable);
		} else {
			handler.postDelayed(runnable, delay);
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (lock) {
			handler = new Handler();
			// Wakes every caller waiting in post().
			lock.notifyAll();
		}
		Looper.loop();
	}
}

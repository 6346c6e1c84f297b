// Stand-in for the retired Dropbox Core API v1 SDK's transfer progress callback (not served by any registry).
package com.dropbox.client2;

public abstract class ProgressListener {
	/**
	 * @param bytes bytes transferred so far
	 * @param total bytes to transfer, or -1 when unknown
	 */
	public abstract void onProgress(long bytes, long total);

	/** Least time in milliseconds between two progress calls. */
	public long progressInterval() {
		return 500;
	}
}

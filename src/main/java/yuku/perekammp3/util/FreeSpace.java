package yuku.perekammp3.util;

import android.os.StatFs;
import android.os.SystemClock;

import yuku.perekammp3.U;

public class FreeSpace {
	public static final String TAG = FreeSpace.class.getSimpleName();

	private static long cache_free = 0;
	private static long cache_free_time = 0;
	private static StatFs statfs;
	private static String lastPath;
	
	/**
	 * Retrieves the free space on the given location, in bytes.
	 * 
	 * @param path directory of a file or a file
	 * @return free space in bytes, or -1 if error.
	 */
	public synchronized static long getFreeSpace(String path) {
		// A result is reused for 5 s for the same path; a new path, or a clock reading earlier
		// than the cached time, queries again.
		if (cache_free_time != 0 && U.equals(lastPath, path)) {
			long now = SystemClock.elapsedRealtime();
			long d = now - cache_free_time;
			if (d < 0 || d >= 5000) {
				cache_free_time = now;
			} else {
				return cache_free;
			}
		} else {
			cache_free_time = SystemClock.elapsedRealtime();
		}
		
		long free;
		
		try {
			if (statfs == null || !U.equals(lastPath, path)) {
				statfs = new StatFs(path);
			} else {
				statfs.restat(path);
			}
			lastPath = path;
			// Cast to long before multiplying: 4096-byte blocks × 1,000,000 blocks =
			// 4,096,000,000, beyond int range.
			free = ((long)statfs.getBlockSize()) * statfs.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
			// StatFs constructed with invalid path
			statfs = null;
			free = -1;
		} catch (Exception e) {
			AppLog.e(TAG, "statfs eror ", e);
			free = -1; 
		}
		
		// -1 from an error is cached like any other result.
		cache_free = free;
		
		return free;
	}
}

package yuku.perekammp3.sv;

import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yuku.a.a.a;
import yuku.lamelib.LameLib;
import yuku.mp3recorder.full.R;
import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;

/**
 * Takes blocks from the queue, applies gain, encodes them and writes the result to the output file
 * until it gets a flag-2 block.
 */
public class RekamThreadGroup$EnkodThread extends Thread {
	private final String TAG = RekamThreadGroup$EnkodThread.class.getSimpleName();
	
	final RekamThreadGroup owner;
	
	private LameLib lame;
	private FileOutputStream os;
	private File file;

	public RekamThreadGroup$EnkodThread(final RekamThreadGroup owner) {
		this.owner = owner;
	}

	public boolean init() {
		AppLog.d(TAG, "### init ###"); //$NON-NLS-1$
		
		try {
			// Opening the stream creates or truncates the output file before the encoder
			// parameters are checked.
			File file = new File(owner.setingRekam_.filename);
			FileOutputStream os = new FileOutputStream(file);
			
			final LameLib lame = new LameLib();
			lame.a(1);
			lame.b(owner.setingRekam_.samplerate);
			lame.c(owner.setingRekam_.bitrate);
			int res = lame.a();
			AppLog.d("lame", "init_params ret=" + res); //$NON-NLS-1$ //$NON-NLS-2$
			if (0 != res) {
				lame.b();
				os.close();
				owner.eror_ = U.errorCode(2, res);
				return false;
			}
			
			this.lame = lame;
			this.os = os;
			this.file = file;
			return true;
		} catch (IOException e) {
			AppLog.e(TAG, "eror di init: IOException", e); //$NON-NLS-1$
			
			owner.eror_ = U.errorCode(99, 0);
			return false;
		}
	}

	/**
	 * Needs a successful init(), because lame, os and file are used without null checks. It also
	 * deletes the partly created output file.
	 */
	public void batalkanEncoder() {
		AppLog.d(TAG, "### batalkanEncoder ###"); //$NON-NLS-1$
		
		try {
			lame.b();
			lame = null;
			os.close();
			os = null;
			
			// hapus file rekam
			file.delete();
			file = null;
		} catch (IOException e) {
			AppLog.w(TAG, "batalkanEncoder", e); //$NON-NLS-1$
		}
	}
	
	@Override public void run() {
		
		AppLog.d(TAG, "### run ###"); //$NON-NLS-1$
		
		RekamThreadGroup.setThreadPriorityAbaikanException(Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
		// For n = 8816 shorts this is 27632 bytes, well above 1.25 * 8816 + 7200 = 18220.
		final byte[] mp3buf = new byte[owner.sedotLenDalamShort_ * 2 + 10000];
		// berdasarkan mp3enc.c, minimum buffer size adalah 1.25 * n + 7200
		
		final int gainFactorMultTimes256 = Math.round(owner.setingRekam_.gainMult * 256);
		AppLog.d(TAG, "Gain multiplier is: " + gainFactorMultTimes256 + "/256"); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			while (true) {
				AppLog.d(TAG, "Main loop of EnkodThread. queue size = " + owner.blockQueue_.size()); //$NON-NLS-1$
				
				if (owner.stopRequested_) {
					AppLog.d(TAG, "sudah stop requested, tapi masih enkod untuk ngabisin queue sebesar " + owner.blockQueue_.size()); //$NON-NLS-1$
				}
				
				Block block;
				
				// block sampe dapet si blok
				block = null;
				// An interrupt never ends this thread; it just retries the take.
				while (block == null) try {
					block = (Block) owner.blockQueue_.take();
				} catch (InterruptedException e) {
					AppLog.w(TAG, "queue take interrupted, coba lagi"); //$NON-NLS-1$
				}
				
				// flag 1: blok normal, flag 2: tanda berhenti perekaman
				if (block.flag != 1) { // sentinel value
					if (block.flag == 2) {
						AppLog.d(TAG, "Going out of EnkodThread main loop."); //$NON-NLS-1$
						
						// Flushes the remaining encoded bytes and closes the file.
						owner.peak_ = 0;
						int len = lame.a(mp3buf, mp3buf.length);
						lame.b();
						
						try {
							if (len >= 0) {
								os.write(mp3buf, 0, len);
							}
							os.close();
						} catch (IOException e) {
							AppLog.w(TAG, "IOException when writing encoded data", e); //$NON-NLS-1$
						}
						
						// set last modified ke waktu rekam mulai
						file.setLastModified(owner.startTime_.getTime());
						
						break;
						
					} else {
						// The finally below still releases semaBebas_, but onRecordingStop is not
						// reached.
						throw new RuntimeException("Invalid block flag at block id " + block.id + ": " + block.flag); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				// apply gain kalau perlu
				if (gainFactorMultTimes256 != 256) {
					final short[] data = block.data;
					final int len = block.len;
					
					int res;
					for (int i = 0; i < len; i++) {
						// Example: 20000 * 384 >> 8 = 30000, while 25000 * 384 >> 8 = 37500, which
						// is clipped to 32767.
						res = (data[i] * gainFactorMultTimes256) >> 8;
						
						// clipping
						if (res > Short.MAX_VALUE) {
							res = Short.MAX_VALUE;
						} else if (res < Short.MIN_VALUE) {
							res = Short.MIN_VALUE;
						}
						
						data[i] = (short) res;
					}
				}
				
				// encode!!
				int len;
				len = lame.a(block.data, block.data, block.len, mp3buf, mp3buf.length);
				
				// mark the stat
				owner.outputSize_ += len;
				
				// write the encoded stuff
				try {
					if (len >= 0) {
						os.write(mp3buf, 0, len);
					}
				} catch (IOException e) {
					AppLog.w(TAG, "IOException when writing encoded data", e); //$NON-NLS-1$
				}
				
				// release to pool
				if (block != null) owner.blockPool_.release(block);
			}
		} finally {
			// Released in finally so tungguBeres returns even if the loop throws.
			owner.semaBebas_.release();
		}
		
		AppLog.d(TAG, "### run selesai ###"); //$NON-NLS-1$
		
		// The media scan happens only after a sudden stop, and only when the preference allows it
		// (default true).
		if (owner.stoppedSuddenly_ /* ngeset di Sedot */ && a.a(App.context.getString(R.string.pref_scanMediaEnabled_key), true)) {
			U.scanMedia(App.context, owner.setingRekam_.filename);
		}

		// Runs on this thread after semaBebas_ is released, so tungguBeres may return before this
		// callback finishes.
		owner.listener_.onRecordingStop(owner.getDurationInSeconds(), owner.outputSize_, owner.setingRekam_.filename, owner.stoppedSuddenly_);
	}
}

package yuku.perekammp3.sv;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import yuku.a.a.a;
import yuku.lamelib.LameLib;
import yuku.mp3recorder.full.R;
import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.model.SetingRekam;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;
import yuku.perekammp3.util.BlockArrayPool;
import yuku.perekammp3.util.FreeSpace;

/**
 * State shared by the reader thread (SedotThread) and the encoder thread (EnkodThread). The two
 * threads pass audio blocks through blockQueue_, and blocks come from and go back to blockPool_.
 */
public class RekamThreadGroup {
	public static final boolean DEBUGTAHAP = false;
	public static final String TAG = RekamThreadGroup.class.getSimpleName();
	
	SetingRekam setingRekam_;
	boolean paused_ = false;
	boolean stopRequested_ = false;
	/**
	 * One permit. setPaused(true) takes it, so the reader blocks at its pause gate until resume or
	 * requestStop gives it back.
	 */
	Semaphore pauseSema_ = new Semaphore(1);
	RekamEventListener listener_;
	long eror_ = 0;
	Date startTime_;
	BlockArrayPool blockPool_ = null;
	ArrayBlockingQueue blockQueue_ = null;
	long outputSize_;
	long trc_delta_ = 0;
	long sampleDibaca_;
	int sedotLenDalamShort_;
	int peak_;
	SedotThread sedotThread_ = null;
	EnkodThread enkodThread_ = null;
	/**
	 * The reader thread takes this at the start of its run, and the encoder thread gives it back
	 * when its run ends. tungguBeres waits on it.
	 */
	Semaphore semaBebas_ = new Semaphore(1);
	boolean stoppedSuddenly_ = false;
	boolean phoneCallDetected_ = false;
	
	//// PUBLIC API
	
	/**
	 * Constructs the object. You must call {@link #init()} if this constructor
	 * returns success.
	 */
	public RekamThreadGroup(final SetingRekam setingRekam, final RekamEventListener listener) {
		setingRekam_ = setingRekam;
		listener_ = listener;
	}
	
	/**
	 * Initializes this recorder thread group. Call this before {@link #start()}.
	 * @return success or failure of this initialization sequence.
	 */
	public boolean init() {
		// The encoder is set up first. If the reader's init fails, the encoder is cancelled so the
		// output file it already opened is deleted.
		enkodThread_ = new EnkodThread(this);
		if (!enkodThread_.init()) {
			return false;
		}
		
		sedotThread_ = new SedotThread(this);
		if (!sedotThread_.init()) {
			enkodThread_.batalkanEncoder();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Starts the audio processing of this object: recording then encoding to MP3.
	 */
	public void start() {
		listener_.onRecordingStart();
		
		sedotThread_.start();
		enkodThread_.start();
	}
	
	public void requestStop() {
		stopRequested_ = true;
		
		// A paused reader is blocked on pauseSema_. Releasing it lets the reader wake and see
		// stopRequested_.
		if (paused_) {
			pauseSema_.release();
		}
	}

	/**
	 * Set asosiasi UI paused atau tidak.
	 * 
	 * @param value true: aktivitas asosiasi UI diset ke paused
	 * false: aktivitas asosiasi UI di-resume.
	 * 
	 * Kalau ini di-set ke true, thread pembaca suara bakal suspend dan nggak melakukan
	 * apa-apa lagi.
	 */
	public boolean setPaused(boolean value) {
		// Returns true only when the state actually changes. Repeating the same value does
		// nothing, so the single permit is never taken twice by the caller.
		if (paused_ != value) {
			if (value) {
				paused_ = true;
				pauseSema_.acquireUninterruptibly();
			} else {
				paused_ = false;
				pauseSema_.release();
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Menunggu sampai perekaman beres. Blocking.
	 */
	public void tungguBeres() {
		// Passes at once if called before the reader thread has started its run.
		semaBebas_.acquireUninterruptibly();
		semaBebas_.release();
	}
	

	
	/**
	 * Looks only at every 7th sample and only at positive values, so a block that is all negative
	 * or has zero length gives 0.
	 */
	public static short hitungPeak(short[] shorts, int longNyaInShort) {
		short peak = 0;
		
		for (int i = 0; i < longNyaInShort; i += 7) {
			short val = shorts[i];
			if (val > peak) peak = val;
		}

		return peak;
	}
	
	public static int wakelockTypeToFlags(final int wt) {
		int res = PowerManager.PARTIAL_WAKE_LOCK;
		
		// Only 1, 2 and 3 are known. Any other value is reported through the feedback sender and
		// falls back to a partial wake lock.
		switch (wt) {
		case 1: res = PowerManager.PARTIAL_WAKE_LOCK; break;
		case 2: res = PowerManager.SCREEN_DIM_WAKE_LOCK; break;
		case 3: res = PowerManager.SCREEN_BRIGHT_WAKE_LOCK; break;
		default:
			App.getPengirimFidbek().a("[TEMBAK] wakelockTypeToFlags returns weird value. wakelockType=" + wt + "\n\n" + U.dumpPengaturanKecualiUniqueId());
			App.getPengirimFidbek().d();
		}
	
		return res;
	}

	public static void setThreadPriorityAbaikanException(final int prio) {
		try {
			Process.setThreadPriority(prio);
		} catch (Exception e) {
			AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (1)", e); //$NON-NLS-1$
			
			// A failed favorable (negative) priority is retried at -1 (default 0 plus one step
			// more favorable). Non-negative requests are not retried.
			if (prio < 0) try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT + Process.THREAD_PRIORITY_MORE_FAVORABLE); 
			} catch (Exception e2) {
				AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (2)", e2); //$NON-NLS-1$
			}
		}
	}

	
	//// INTERNAL

	public void notifyPhoneCall() {
		phoneCallDetected_ = true;
	}

	public int getDurationInSeconds() {
		// Whole seconds, truncated. For example, 100000 samples at 44100 Hz gives 2. A zero sample
		// rate gives 0 instead of dividing by zero.
		return setingRekam_.samplerate == 0? 0: (int) (this.sampleDibaca_ / this.setingRekam_.samplerate);
	}

	/**
	 * onRecordingStart runs on the thread that calls start(). onRecordingStop runs on the encoder
	 * thread, and onRecordingInterrupted runs on the reader thread.
	 */
	public interface RekamEventListener {
		/**
		 * Perekaman mulai. Dipanggil dari thread main.
		 */
		public void onRecordingStart();
	
		/**
		 * Perekaman selesai. Dipanggil dari thread background.
		 * @param durationSeconds durasi perekaman, dalam detik.
		 * @param outputLength size output, dalam bita.
		 * @param filename file output beneran untuk perekaman ini.
		 * @param stoppedSuddenly true kalau (di luar dugaan) recording berhenti keburu.
		 */
		public void onRecordingStop(long durationSeconds, long outputLength, String filename, boolean stoppedSuddenly);
	
		/**
		 * Perekaman mendekati akhir karena ada interrupt dari luar. Dipanggil dari thread background.
		 * @param reason alasan interrupt, dengan bahasa manusia, bisa dipake di pesan kilat/toast.
		 * @param phoneCall true kalau ini karena call sedang berlangsung.
		 */
		public void onRecordingInterrupted(String reason, boolean phoneCall);
	}

	/**
	 * Reads 16-bit mono PCM from AudioRecord into pooled blocks and queues them for the encoder. It
	 * owns the AudioRecord and the wake lock until run() ends.
	 */
	public static class SedotThread extends Thread {
		final String TAG = SedotThread.class.getSimpleName();
		final RekamThreadGroup owner;
	
		private AudioRecord recorder;
		private int blockId = 0;
	
		/**
		 * Uses reflection so the class does not depend on these APIs directly. Any failure is only
		 * logged, and recording goes on without AGC.
		 */
		private void enableAgc(AudioRecord recorder) {
			AudioEffect.Descriptor[] arrEd = AudioEffect.queryEffects();
			if (arrEd != null) {
				for (AudioEffect.Descriptor ed: arrEd) {
					AppLog.d(TAG, "AudioEffects available: " + ed.name + ", " + ed.implementor + ", " + ed.connectMode + ", " + ed.type + ", " + ed.uuid);
				}
			}
		
			try {
				int sessionId = (Integer) AudioRecord.class.getMethod("getAudioSessionId").invoke(recorder);
				AppLog.d(TAG, "AGC: sessionId" + sessionId);
			
				AudioEffect agc = (AudioEffect) Class.forName("android.media.audiofx.AutomaticGainControl").getConstructor(int.class).newInstance(sessionId);
			
				agc.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
					@Override public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
						AppLog.d(TAG, "@@onControlStatusChange effect=" + effect + " controlGranted=" + controlGranted);
					}
				});
				agc.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener() {
					@Override public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
						AppLog.d(TAG, "@@onEnableStatusChange effect=" + effect + " enabled=" + enabled);
					}
				});
			
				AppLog.d(TAG, "AGC: enabling");
				agc.setEnabled(true);
			
			} catch (Exception e) {
				AppLog.w(TAG, "AGC: exception", e);
			}
		}


		/**
		 * Resets the counters on owner, so a new recording starts from zero.
		 */
		public SedotThread(final RekamThreadGroup owner) {
			this.owner = owner;
			owner.eror_ = 0;
			owner.peak_ = 0;
			owner.outputSize_ = 0;
			owner.sampleDibaca_ = 0;
			owner.phoneCallDetected_ = false;
		}

		public boolean init() {
			AudioRecord recorder = null;
		
			AppLog.d(TAG, "### init ###"); //$NON-NLS-1$
		
			int minBufferSize = AudioRecord.getMinBufferSize(owner.setingRekam_.samplerate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
		
			AppLog.d(TAG, "minBufferSize = " + minBufferSize); //$NON-NLS-1$

			// A negative value from getMinBufferSize is an error code, not a size.
			if (minBufferSize < 0) {
				owner.eror_ = U.errorCode(14, minBufferSize);
				return false;
			}
		
			int bufferSize;
		
			if (owner.setingRekam_.bufferSizeMult == 0) {
				// For example, at 44100 Hz this is 44100 bytes, which is 22050 samples or 0.5 s.
				bufferSize = owner.setingRekam_.samplerate; // dalam bita: setengah detik audio 16 bit mono
				AppLog.d(TAG, "byteDalamSetengahDetik = " + bufferSize); //$NON-NLS-1$
				if (bufferSize < minBufferSize) {
					bufferSize = minBufferSize;
					AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
				}
			} else {
				bufferSize = minBufferSize * owner.setingRekam_.bufferSizeMult;
			}
		
			AppLog.d(TAG, "bufferSize = " + bufferSize); //$NON-NLS-1$
			// Two bytes per sample, so 44100 bytes at 44100 Hz is 0.5 s.
			float bufferDurationSeconds = bufferSize / 2.0f / owner.setingRekam_.samplerate;
			AppLog.d(TAG, "with sample rate of " + owner.setingRekam_.samplerate + " means buffer duration is: " + bufferDurationSeconds + "s"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
			// maksimum: 200 ms, minimum: bufferSize
			if (bufferDurationSeconds > 0.25) {
				// Example: 44100 * 0.2 = 8820, and clearing the low 4 bits gives 8816.
				owner.sedotLenDalamShort_ = (int) (owner.setingRekam_.samplerate * 0.2f) & ~0xf; // 200ms, dan dijamin kelipatan 16
			} else {
				owner.sedotLenDalamShort_ = bufferSize / 2;
			}
		
			float sedotDurationSeconds = (float)owner.sedotLenDalamShort_ / (float)owner.setingRekam_.samplerate;
			AppLog.d(TAG, "sedotLenDalamShort = " + owner.sedotLenDalamShort_ + " (" + (owner.sedotLenDalamShort_ * 2) + " bytes)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			AppLog.d(TAG, "sedotDuration = " + sedotDurationSeconds); //$NON-NLS-1$
		
			// persiapkan object-object dan kontainer yang diperlukan
			owner.blockPool_ = new BlockArrayPool(owner.sedotLenDalamShort_);

			// jumlah block yang bisa ditampung: sampai beberapa detik extra.
			int blockMax;
			// Holds about 6 s of audio. For example, 8816 / 44100 ≈ 0.1999 s per block gives 30
			// blocks. Reads of 2 s or more get 4 blocks.
			if (sedotDurationSeconds >= 2.0f) {
				blockMax = 4;
			} else {
				blockMax = (int) (6.0f / sedotDurationSeconds);
			}
			owner.blockQueue_ = new ArrayBlockingQueue(blockMax);
		
			AppLog.d(TAG, "encoding buffer capacity: " + blockMax); //$NON-NLS-1$
		
			// Lets the finally release the recorder on every failure path, including the early
			// returns. Only on success is it kept in the field.
			boolean berhasil = false;
			try {
				AppLog.d(TAG, "new AudioRecord: " + owner.setingRekam_); //$NON-NLS-1$
				recorder = new AudioRecord(owner.setingRekam_.audioSource, owner.setingRekam_.samplerate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			
				int state = recorder.getState();
				if (state != AudioRecord.STATE_INITIALIZED) {
					AppLog.e(TAG, "AudioRecord state not initialized. State = " + state); //$NON-NLS-1$
					owner.eror_ = U.errorCode(11, state);
					return false;
				}
			
				recorder.startRecording();
			
				int recordState = recorder.getRecordingState();
				if (recordState != AudioRecord.RECORDSTATE_RECORDING) {
					AppLog.e(TAG, "AudioRecord recordState not recording. recordState = " + recordState); //$NON-NLS-1$
					owner.eror_ = U.errorCode(12, recordState);
					return false;
				}
			
				// pergunakan AGC kalau diinginkan!
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					if (a.a(App.context.getString(R.string.pref_autoGainControl_key), false)) {
						enableAgc(recorder);
					}
				}
			
				berhasil = true;
			} catch (IllegalArgumentException e) {
				AppLog.e(TAG, "IllegalArgumentException at new AudioRecord", e); //$NON-NLS-1$
			
				owner.eror_ = U.errorCode(13, 0);
				return false;
			} finally {
				if (recorder != null) {
					if (!berhasil) { // jika gagal
						recorder.release();
					} else {
						this.recorder = recorder;
					}
				}
			}		
		
			return true;
		}
	
		@Override public void run() {
			AppLog.d(TAG, "### run ###"); //$NON-NLS-1$
		
			// kita masuk dulu BARU kita acquire.
			owner.semaBebas_.acquireUninterruptibly();
		
			RekamThreadGroup.setThreadPriorityAbaikanException(Process.THREAD_PRIORITY_AUDIO);
			owner.startTime_ = new Date();
		
			PowerManager pm = (PowerManager) App.context.getSystemService(Context.POWER_SERVICE);
			final int flags = RekamThreadGroup.wakelockTypeToFlags(owner.setingRekam_.wakelockType);
			yuku.e.a.a(App.context).hashCode();
			final String uniqueId = yuku.e.a.a(App.context);
			// acquire wakelock
			PowerManager.WakeLock wl;
			try {
				wl = pm.newWakeLock(flags, TAG);
				// Not reference counted, so the single release in finally always drops it.
				wl.setReferenceCounted(false);
				wl.acquire();
			} catch (Exception e) {
				// FORCE crash disini.
				throw new RuntimeException("exception in getting wakelock flags=" + flags);
			}
		
			final long maxShorts_ = owner.setingRekam_.maxTrialRecordSeconds == 0? Long.MAX_VALUE: (long) owner.setingRekam_.maxTrialRecordSeconds * owner.setingRekam_.samplerate;
		
			try {
				// mainloop
				mainloop: do {
					AppLog.d(TAG, "Main loop of SedotThread. stopRequested_ = " + owner.stopRequested_ + ", paused_ = " + owner.paused_); //$NON-NLS-1$ //$NON-NLS-2$
				
					int status = 0;
					// Stop adds 2 and pause adds 1, so a stop request wins over a pause.
					if (owner.stopRequested_) status += 2;
					if (owner.paused_) status += 1;
				
					switch (status) {
					case 0:
					case 1: { // stop blm diminta, tapi pause sudah diminta
						dobaca: {
							if (status == 1) {
								AppLog.d(TAG, "waiting on pauseSema"); //$NON-NLS-1$
							
								// belum stop, tapi di-pause. Tunggu sampai di-resume.
								owner.pauseSema_.acquireUninterruptibly();
								owner.pauseSema_.release(); // kalau stop masih belum diminta, Nanti loop lagi dan masuk sini lagi. Jangan dikosongin.
							
								AppLog.d(TAG, "passed through pauseSema"); //$NON-NLS-1$
							
								// Goes back to the top so a stop requested during the pause is seen
								// before any more reading.
								break dobaca;
							}
						
							{
								// baca dari AudioRecord lalu kirim ke mp3 encoder
								final Block block = owner.blockPool_.acquire(++blockId);
								// Becomes true once the encoder owns the block. Otherwise the finally
								// returns it to the pool, which also covers a read error.
								boolean released = false;
								try {
									// baca
									block.len = recorder.read(block.data, 0, block.data.length);
								
									// cek error
									if (block.len < 0) {
										AppLog.d(TAG, "AudioRecord read error: " + block.len); //$NON-NLS-1$
									
										owner.eror_ = U.errorCode(3, block.len);
									
										owner.listener_.onRecordingInterrupted("AudioRecord read error: 0x" + Long.toHexString(owner.eror_), false); //$NON-NLS-1$
									
										owner.stopRequested_ = true;
										owner.stoppedSuddenly_ = true;
										// The next pass of the loop sees stopRequested_ and sends the
										// end block.
										break dobaca; // outer loop; request stop yg baru aja diset kalau sebelumnya lom.
									} else {
										block.flag = 1; // blok normal
										// The compound assignment truncates to long each time, so 8816
										// samples at 44100 Hz add 199 ms, not 199.9.
										owner.trc_delta_ += block.len * 1000.0 / owner.setingRekam_.samplerate;
									
										owner.sampleDibaca_ += block.len; // diset sini biar ngikut len.
									}
								
									// kirim ke queue
									boolean offered = owner.blockQueue_.offer(block);
									if (offered) {
										// block sudah masuk queue, jangan dikembalikan ke pool di sini
										released = true;
									
										// hitung peak dengan menyampel setiap data ke-7 dari bacaan kemudian diambil max - ini aja biar cepet.
										int peakunscaled = RekamThreadGroup.hitungPeak(block.data, block.len);
										// boleh di sini karena block belom dirilis ke pool
									
										// perhatikan perkalian overflow lewat 32768 di sini
										int peak = (int) (peakunscaled * owner.setingRekam_.gainMult); // kali gain (multiplier dan bukan faktor!!)
										// jadi sekarang peak bisa lebih dari 32767 (max short)...
									
										// buat makenya, kita perlu peak antara 0 s.d. 32767
										if (peak > Short.MAX_VALUE) {
											// Example: a raw peak of 20000 with gainMult 2.0 gives
											// 40000, which is clamped to 32767.
											peak = Short.MAX_VALUE;
										}
									
										owner.peak_ = peak;
									} else {
										AppLog.w(TAG, "Audio block " + blockId + " is discarded (not encoded)! Buffer overflow."); //$NON-NLS-1$ //$NON-NLS-2$
									}
								} finally {
									if (!released) {
										owner.blockPool_.release(block);
									}
								}
							
								// setiap 25 kali baca
								if (blockId % 25 == 24) {
									// cek disk full
									long bebas = FreeSpace.getFreeSpace(U.getDirRekaman().getAbsolutePath()) >> 20; // in mb
									if (bebas < owner.setingRekam_.minSpaceMb) {
										String msg = App.context.getString(R.string.free_space_is_now_below_number_mb_recording_has_been_stopped, owner.setingRekam_.minSpaceMb);
										// Since -1 >> 20 is still -1, this keeps the "storage
										// unavailable" result apart from a low-space result.
										if (bebas == -1) {
											msg = App.context.getString(R.string.external_storage_sd_card_is_no_longer_available);
										}
										owner.listener_.onRecordingInterrupted(msg, false);
										owner.stopRequested_ = true;
										owner.stoppedSuddenly_ = true;
										break dobaca;
									}
								
									long trc = a.a(Prefkey.trc, 0L) + owner.trc_delta_;
									a.b(Prefkey.trc, trc);
									owner.trc_delta_ = 0;
								
									final String suf = "h";
									final String praefix = (uniqueId + suf);
									int praeizin = praefix.hashCode();
								
									// cek rekaman telepon, selalu dilakukan!
									if (owner.phoneCallDetected_) {
										owner.listener_.onRecordingInterrupted(App.context.getString(R.string.recording_stopped_due_to_phone_calling), true);
										owner.stopRequested_ = true;
										owner.stoppedSuddenly_ = true;
										break dobaca;
									}
								}
							}
						}
					} break;
					
					case 2:
					case 3: {
						{
							// stopRequested_ sudah diminta.
							// encoding ngelanjutin apa yang sudah ada di blockQueue_, sampai ketemu block tanda berhenti
						
							/**
							 * Beri tahu EnkodThread bahwa udah abis baca.
							 */
							{
								final Block block = owner.blockPool_.acquire(++blockId);
								block.flag = 2; // tanda berhenti perekaman
								for (;;) try {
									// Unlike offer above, put waits for room, so the end block is
									// never dropped. Interrupts retry it.
									owner.blockQueue_.put(block);
									break; // sudah di-put, berhenti spin
								} catch (InterruptedException e) {
									AppLog.w(TAG, "InterruptedException when putting sentinel block. Trying again!"); //$NON-NLS-1$
								}
							}
						}
					} break mainloop;
					}
				
				} while (true);
			} finally {
				// Runs however the loop ends, so the recorder and the wake lock are always freed here.
				recorder.stop();
				recorder.release();
				recorder = null;
			
				wl.release();
			
				AppLog.d(TAG, "finally-nya beres deh."); //$NON-NLS-1$
			}
		
			AppLog.d(TAG, "### run selesai ###"); //$NON-NLS-1$
		}
	}

	/**
	 * Takes blocks from the queue, applies gain, encodes them and writes the result to the output file
	 * until it gets a flag-2 block.
	 */
	public static class EnkodThread extends Thread {
		private final String TAG = EnkodThread.class.getSimpleName();
	
		final RekamThreadGroup owner;
	
		private LameLib lame;
		private FileOutputStream os;
		private File file;

		public EnkodThread(final RekamThreadGroup owner) {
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
}

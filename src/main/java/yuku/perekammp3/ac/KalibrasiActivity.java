/*
 * Tests whether the device can record from the microphone and encode MP3 fast enough, first at
 * 44100 Hz and then, if needed, at 22050 Hz. onCreate and the retry button start a
 * KalibrasiThread, which records about two seconds with AudioRecord and then times five LameLib
 * encodes of one second of audio. The thread writes the shared fields hasil and maxSampleRateLulus
 * and sends every view change through runOnUiThread. bLanjut_click saves the passing rate to
 * Preferences only when hasil is LULUS. onStop flags the thread so that its next check throws
 * TergangguException, which ends the run as failed.
 */
package yuku.perekammp3.ac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import yuku.afw.storage.Preferences;
import yuku.kirimfidbek.PengirimFidbek;
import yuku.lamelib.LameLib;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.config.AppBuildConfig;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;

public class KalibrasiActivity extends BaseActivity {
	static final int LULUS = 1;
	static final int GAGAL = 2;

	EditText tLog;
	TextView lHasil;
	Button bUlang;
	Button bLanjut;

	int hasil = 0; // 0=ga tau, 1=lulus, 2=gagal
	/**
	 * Highest rate that passed: 44100, 22050 or 0; it is stored in Preferences only when hasil is
	 * LULUS at the time Continue is clicked.
	 */
	int maxSampleRateLulus = 0;
	/**
	 * Thread of the most recent run; onStop signals this reference.
	 */
	KalibrasiThread kalibrasiThread;

	/**
	 * Thrown by terganggu once berhenti has cleared the run flag; run catches it as a
	 * RuntimeException, sets GAGAL and skips any remaining attempt.
	 */
	public class TergangguException extends RuntimeException {
		private static final long serialVersionUID = -2034247892945034632L;
	}

	/**
	 * Calibration starts here before the listeners are attached; the buttons stay disabled until
	 * the thread re-enables them, so no click can arrive earlier.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_kalibrasi);

		tLog = (EditText) findViewById(R.id.tLog);
		lHasil = (TextView) findViewById(R.id.lHasil);
		bUlang = (Button) findViewById(R.id.bUlang);
		bLanjut = (Button) findViewById(R.id.bLanjut);

		mulaiKalibrasi();

		bUlang.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				bUlang_click(v);
			}
		});

		bLanjut.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				bLanjut_click(v);
			}
		});
	}

	/**
	 * Appends without a newline, so callers add "\n" themselves; it touches a view and must run on
	 * the UI thread, which is why the thread always calls it through runOnUiThread.
	 */
	private void log(final String s) {
		tLog.append(s);
		tLog.setSelection(tLog.getText().length()); // scroll to bottom
	}

	/**
	 * On failure or no result, it only finishes and writes no preference.
	 */
	protected void bLanjut_click(final View v) {
		if (hasil == LULUS) {
			Preferences.setInt(Prefkey.lulus_samplerate, this.maxSampleRateLulus);
			Preferences.setBoolean(Prefkey.lulus_rekam, true);
		}
		finish();
	}

	protected void bUlang_click(final View v) {
		mulaiKalibrasi();
	}

	/**
	 * Resets the result and disables both buttons; the thread enables them again when it ends,
	 * which keeps a second run from starting while one is still running.
	 */
	private void mulaiKalibrasi() {
		{ // reset ui ke kondisi awal
			hasil = 0;
			bUlang.setEnabled(false);
			bLanjut.setEnabled(false);
			tLog.setText(getString(R.string.please_wait) + "\n");
		}

		kalibrasiThread = new KalibrasiThread();
		kalibrasiThread.start();
	}

	/**
	 * berhenti makes the thread throw at its next check, and onActivityStopped stops it from
	 * showing the failure message and dialog.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (kalibrasiThread != null) {
			kalibrasiThread.berhenti();
			kalibrasiThread.onActivityStopped();
		}
	}

	public class KalibrasiThread extends Thread {
		private final String TAG = KalibrasiThread.class.getSimpleName();

		/**
		 * Checked after each recorded chunk and each encode pass, so stopping takes effect at the
		 * next check, not at once.
		 */
		private boolean lanjut = true;
		private boolean gaAdaActivityLagi = false;

		@Override public void run() {
			SystemClock.sleep(2000);

			// Any other RuntimeException at 44100, such as a recorder or encoder error, is only
			// logged and leaves hasil at 0, so the 22050 attempt still runs.
			kalibrasi: { // kalau terganggu, percobaan 22050 dilewati
				try {
					lakukanRekam(44100, 1);
					final int waktuEnkod = lakukanEnkod(44100);
					// 4500 ms covers five one-second encodes, so passing means an average below
					// 900 ms of encoding per second of audio.
					if (waktuEnkod < 4500) {
						hasil = LULUS;
						maxSampleRateLulus = 44100;

						runOnUiThread(new Runnable() {
							@Override public void run() {
								log(getString(R.string.encoding_44100_hz_finished_in_duration_ms, waktuEnkod) + "\n");
								log(getString(R.string.passed_click_the_continue_button));
								lHasil.setText(R.string.passed_bold);
								bLanjut.setText(R.string.continue_v);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override public void run() {
								log(getString(R.string.encoding_44100_hz_finished_in_duration_ms, waktuEnkod) + "\n");
							}
						});
					}
				} catch (final RuntimeException e) {
					AppLog.e(TAG, "44100 RuntimeException ketangkep. " + e.getMessage());
					if (e instanceof TergangguException) {
						hasil = GAGAL;
						break kalibrasi;
					}
				}

				// Reached when 44100 was too slow or failed with a non-interruption error.
				if (hasil != LULUS) {
					try {
						SystemClock.sleep(1000);
						lakukanRekam(22050, 1);
						final int waktuEnkod = lakukanEnkod(22050);
						if (waktuEnkod < 4500) {
							hasil = LULUS;
							maxSampleRateLulus = 22050;

							runOnUiThread(new Runnable() {
								@Override public void run() {
									log(getString(R.string.encoding_22050_hz_finished_in_duration_ms, waktuEnkod) + "\n");
									log(getString(R.string.passed_click_the_continue_button));
									lHasil.setText(R.string.passed_bold);
									bLanjut.setText(R.string.continue_v);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override public void run() {
									log(getString(R.string.encoding_22050_hz_finished_in_duration_ms, waktuEnkod) + "\n");
								}
							});
						}
					} catch (final RuntimeException e) {
						AppLog.e(TAG, "22050 RuntimeException ketangkep. " + e.getMessage());
						// Only an interruption sets GAGAL here; other errors leave hasil at 0, and
						// the block below turns that into GAGAL on the UI thread.
						if (e instanceof TergangguException) {
							hasil = GAGAL;
						}
					}
				}
			}

			// Both buttons are enabled again whatever the outcome, including after an
			// interruption.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					bUlang.setEnabled(true);
					bLanjut.setEnabled(true);
				}
			});

			// hasil is GAGAL or 0 here; the failure text, result label and dialog appear only
			// while the activity has not been stopped.
			if (hasil != LULUS && !gaAdaActivityLagi) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						log(getString(R.string.the_device_cpu_is_too_slow_for_mp3_encoding_we_are_sorry_but_this_application_cannot_be_run_here));
						log("device: " + Build.DEVICE);

						hasil = GAGAL;
						lHasil.setText(R.string.failed_bold);
						bLanjut.setText(R.string.close_v);

						new AlertDialog.Builder(KalibrasiActivity.this)
						.setTitle(R.string.test_failed_title)
						.setMessage(R.string.we_try_to_accomodate_different_kinds_of_devices)
						.setPositiveButton(R.string.ok, null)
						.setNegativeButton(R.string.uninstall_v, new DialogInterface.OnClickListener() {
							@Override public void onClick(final DialogInterface dialog, final int which) {
								Intent intent = new Intent(Intent.ACTION_DELETE);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivity(intent);
								finish(); // supaya gabisa lanjut
							}
						})
						.show();
					}
				});
			}

			// Runs on the UI thread because it reads the full log text from tLog; it sends the log
			// together with the build and version string, whether the test passed, failed or was
			// interrupted.
			if (AppBuildConfig.get(getApplicationContext()).feedback_calibration) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						final String msg = "[PerekamMp3-Kalibrasi]\n"
								+ tLog.getText().toString()
								+ "\n\n"
								+ U.getBuildAndVersion();
						final PengirimFidbek pengirimFidbek = App.getFeedbackSender();
						pengirimFidbek.addEntry(msg);
						pengirimFidbek.send();
					}
				});
			}
		}

		/**
		 * Only clears the flag; the thread throws when it next checks it, after its current read
		 * or encode.
		 */
		public void berhenti() {
			lanjut = false;
		}

		public void onActivityStopped() {
			gaAdaActivityLagi = true;
		}

		/**
		 * Treats any nonzero return code as a failure and throws a RuntimeException that names the
		 * location and the code.
		 */
		private void cekSalah(final int returnCode, final String lokasi) {
			if (returnCode != 0) {
				AppLog.e(TAG, "cekSalah: " + lokasi + " " + returnCode);
				throw new RuntimeException(getString(R.string.error_in_location_code, lokasi, returnCode));
			}
		}

		/**
		 * Always throws; callers use it where they have already decided the call failed.
		 */
		private void pastiSalah(final int returnCode, final String lokasi) {
			AppLog.e(TAG, "pastiSalah: " + lokasi + " " + returnCode);
			throw new RuntimeException(getString(R.string.error_in_location_code, lokasi, returnCode));
		}

		/**
		 * Enkod 1 detik audio PCM ke MP3 sebanyak 5 kali.
		 * @return lama enkod dalam ms
		 */
		private int lakukanEnkod(final int freq) {
			// Sets up a mono encoder at the test rate and 128 kbps; a nonzero code from any setup
			// call throws before any timing starts.
			final LameLib enkoder = new LameLib();
			cekSalah(enkoder.setNumChannels(1), "set_num_channels");
			cekSalah(enkoder.setInSamplerate(freq), "set_in_samplerate");
			cekSalah(enkoder.setBitrate(128), "set_brate");
			cekSalah(enkoder.initParams(), "init_params");

			final short[] pcmNol = new short[freq * 1]; // 1 detik

			// Fills the buffer with a changing pattern instead of silence. The short wraps on
			// overflow, and the values start 2, 2, 3, 5, 8, 12 as i is added each step.
			short sampleKe = 2;
			for (int i = 0, len = pcmNol.length; i < len; i++) {
				pcmNol[i] = sampleKe;
				sampleKe += i;
			}

			// At 44100 Hz this is 44100 × 2 + 1000 = 89200 bytes.
			final byte[] target = new byte[freq * 2 + 1000]; // kapasitas satu detik + 1000
			final long sebelumEnkod = SystemClock.uptimeMillis();
			for (int i = 0; i < 5; i++) {
				// The same array serves as both left and right input, since the encoder was set to
				// one channel; a negative result is an encoder error.
				final int banyakTertarget = enkoder.encodeBuffer(pcmNol, pcmNol, pcmNol.length, target, target.length);
				if (banyakTertarget < 0) {
					pastiSalah(banyakTertarget, "encode_buffer");
				}

				if (!lanjut) {
					terganggu();
				}

				// For i from 0 to 4 this gives 0, 20, 40, 60 and 80; 0 prints the status label
				// instead, and 100 is never shown.
				final int persen = i * 100 / 5; // notice: 5
				runOnUiThread(new Runnable() {
					@Override public void run() {
						if (persen == 0) {
							log(getString(R.string.encoding_status) + " ");
						} else {
							log(String.valueOf(persen) + "% ");
						}
					}
				});
			}
			// Only the five encode passes are timed, not the encoder setup, and the value is
			// truncated to int milliseconds.
			final int setelahEnkod = (int) (SystemClock.uptimeMillis() - sebelumEnkod);
			enkoder.close(); // jangan lupa

			return setelahEnkod;
		}

		/**
		 * Rekam 2 detik audio PCM.
		 * Berhasil kalo ga ada RuntimeException.
		 * 
		 * @param freq frekuensi yg mau dicoba
		 * @param channelCount harus 1 atau 2.
		 */
		private void lakukanRekam(final int freq, final int channelCount) {
			// run only passes 1, so mono is the case that is exercised.
			final int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
			final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

			// 16-bit mono gives two bytes per sample, for example 22050 × 2 = 44100 bytes per
			// second.
			final int byteDalamSedetik = freq * 2;
			final int min = AudioRecord.getMinBufferSize(freq, channelConfig, audioFormat);
			AppLog.d(TAG, "minBufferSize = " + min);
			// AudioRecord.getMinBufferSize returns a negative error code when the rate and format
			// are not supported.
			if (min < 0) {
				pastiSalah(min, "MinBufferSize not supported");
			}

			// The mask clears the two low bits to round down to a multiple of 4: 44100 / 5 = 8820
			// stays 8820, and 22050 / 5 = 4410 becomes 4408 samples per read.
			final int chunkPerSeperlimaDetik = (freq / 5) & 0xfffffffc; // harus kelipatan 4
			// Uses one second of bytes unless the platform minimum is larger.
			int bufferSize = byteDalamSedetik;
			AppLog.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);
			if (byteDalamSedetik < min) {
				bufferSize = min;
				AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
			}

			AudioRecord audioRecorder = null;
			try {
				try {
					audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, freq, channelCount, audioFormat, bufferSize);
					final int state = audioRecorder.getState();
					// A constructor that cannot open the mic leaves the state uninitialized
					// instead of throwing, so the state is checked here.
					if (state != AudioRecord.STATE_INITIALIZED) {
						pastiSalah(state, "AudioRecord state not initialized");
					}

					audioRecorder.startRecording();
					final int recordState = audioRecorder.getRecordingState();
					if (recordState != AudioRecord.RECORDSTATE_RECORDING) {
						pastiSalah(recordState, "AudioRecord recordState not recording");
					} else {
						runOnUiThread(new Runnable() {
							@Override public void run() {
								log(getString(R.string.recording_frequency_hz_started_status, freq) + "\n");
							}
						});
					}

					final short[] buffer = new short[chunkPerSeperlimaDetik];
					int acc = 0;
					// Ten reads of about a fifth of a second each come to roughly two seconds. acc
					// adds up the read results, and total copies it because the Runnable needs a
					// final value.
					for (int i = 0; i < 10; i++) {
						acc += audioRecorder.read(buffer, 0, buffer.length);
						final int total = acc;
						runOnUiThread(new Runnable() {
							@Override public void run() {
								log(String.valueOf(total) + " ");
							}
						});

						if (!lanjut) {
							terganggu();
						}
					}

					runOnUiThread(new Runnable() {
						@Override public void run() {
							log(getString(R.string.read_status) + "\n");
						}
					});

					// stop is called only on the normal path; the finally block releases the
					// recorder whenever it was created, including when an exception is thrown.
					audioRecorder.stop();
				} catch (final IllegalArgumentException e) {
					// Turns a constructor IllegalArgumentException into the same RuntimeException
					// path, with code 0.
					pastiSalah(0, "IAE at new AudioRecord: " + e.getMessage());
				}
			} finally {
				if (audioRecorder != null) {
					audioRecorder.release();
				}
			}
		}

		private void terganggu() {
			throw new TergangguException();
		}
	}
}

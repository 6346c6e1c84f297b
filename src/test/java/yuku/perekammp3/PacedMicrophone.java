/*
 * Installs a Robolectric AudioRecord source that feeds every recorder the same tone, paced against
 * the clock from when that recorder's source was made. Reads that run ahead of capture sleep until
 * the frames exist. Frames more than half a second old are skipped.
 */
package yuku.perekammp3;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** A microphone as a device gives one: a 440 Hz tone, captured in real time; what is not read within 0.5 s is lost, as when a device's buffer overruns. */
public class PacedMicrophone {
	public static void install() {
		install(0);
	}

	/** Captures in real time (0), n times faster, or unpaced (-1). */
	public static void install(int speed) {
		// Robolectric asks the provider at every read: each AudioRecord keeps the one source it got first
		Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
		ShadowAudioRecord.setSourceProvider(r -> sources.computeIfAbsent(r, ar -> new ShadowAudioRecord.AudioRecordSource() {
			// x scales the clock. For unpaced (-1) it is 1 but never matters, because both pacing
			// checks need speed >= 0.
			final int rate = ar.getSampleRate(), ch = ar.getChannelCount(), x = Math.max(speed, 1);
			final long start = System.nanoTime();
			long pos; // frames read

			@Override public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				int n = size / ch;
				long captured = (System.nanoTime() - start) * rate * x / 1_000_000_000L;
				if (speed >= 0 && captured - pos > rate / 2) pos = captured - rate / 2;
				if (speed >= 0 && pos + n > captured) {
					try {
						// Sleeps until the frames exist, plus 1 ms. At 44100 Hz in real time,
						// asking 4410 frames when captured equals pos sleeps 4410*1000/44100+1 =
						// 101 ms.
						Thread.sleep((pos + n - captured) * 1000 / rate / x + 1);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				// Every channel of a frame gets the same sample, and size is cut down to whole
				// frames.
				for (int i = 0; i < n * ch; i++) data[off + i] = tone(pos + i / ch, rate);
				pos += n;
				return n * ch;
			}
		}));
	}

	static short tone(long frame, int rate) {
		return (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / rate));
	}
}

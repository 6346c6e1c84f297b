package yuku.perekammp3;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/** A microphone as a device gives one: a 440 Hz tone, delivered no faster than real time. */
public class PacedMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider {
	public static void install() {
		ShadowAudioRecord.setSourceProvider(new PacedMicrophone());
	}

	@Override
	public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
		final int rate = audioRecord.getSampleRate();
		final int channels = audioRecord.getChannelCount();
		final long start = System.nanoTime();
		return new ShadowAudioRecord.AudioRecordSource() {
			long delivered; // shorts

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					long frame = (delivered + i) / channels;
					audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / rate));
				}
				delivered += sizeInShorts;
				long dueNanos = delivered * 1_000_000_000L / ((long) rate * channels);
				long sleepMs = (dueNanos - (System.nanoTime() - start)) / 1_000_000;
				if (sleepMs > 0) {
					try {
						Thread.sleep(sleepMs);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return sizeInShorts;
			}
		};
	}
}

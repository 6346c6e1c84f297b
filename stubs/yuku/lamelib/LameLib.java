// Stand-in for the yuku.lamelib native LAME MP3 encoder wrapper (not served by any registry), over de.sciss:jump3r.
package yuku.lamelib;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * CBR MP3 encoding of 16-bit PCM. Set the parameters, call {@link #initParams()}, feed samples
 * with the encode calls, then {@link #encodeFlush} and {@link #close()}. Each encode call writes
 * the MP3 bytes it produced into the caller's buffer and returns their count (never negative).
 * No header and no VBR tag are written. Bytes that do not fit the caller's buffer are kept and
 * handed out first by the next call.
 */
public class LameLib {
	private int numChannels = 1;
	private int inSamplerate = 44100;
	private int outSamplerate = 0; // 0 = same as the input
	private int bitrate = 128;

	private LameEncoder encoder;
	private byte[] pcm = new byte[0];
	private byte[] out;
	private byte[] pending = new byte[0];
	private int pendingLen;

	public int setNumChannels(int numChannels) {
		this.numChannels = numChannels;
		return 0;
	}

	public int setInSamplerate(int samplerate) {
		this.inSamplerate = samplerate;
		return 0;
	}

	public int setOutSamplerate(int samplerate) {
		this.outSamplerate = samplerate;
		return 0;
	}

	/** @param kbps constant bit rate in kbit/s */
	public int setBitrate(int kbps) {
		this.bitrate = kbps;
		return 0;
	}

	/** @return 0 when the encoder is ready, -1 when the parameters are refused */
	public int initParams() {
		try {
			AudioFormat src = new AudioFormat(inSamplerate, 16, numChannels, true, false);
			int mode = numChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
			LameEncoder e = new LameEncoder(src, bitrate, mode, LameEncoder.QUALITY_MIDDLE, false);
			if (outSamplerate != 0 && outSamplerate != inSamplerate) {
				// the target format only contributes its sample rate
				e.setFormat(src, new AudioFormat(outSamplerate, 16, numChannels, true, false));
			}
			// worst case of LAME's output for one slice: 1.25 * samples + 7200
			int sliceSamples = e.getPCMBufferSize() / 2;
			out = new byte[Math.max(e.getMP3BufferSize(), sliceSamples * 5 / 4 + 7200)];
			encoder = e;
			return 0;
		} catch (RuntimeException ex) {
			return -1;
		}
	}

	/**
	 * @param left samples of the left (or only) channel
	 * @param right samples of the right channel; ignored when mono
	 * @param nSamples samples per channel
	 */
	public int encodeBuffer(short[] left, short[] right, int nSamples, byte[] mp3, int mp3Size) {
		if (numChannels == 1) {
			ensurePcm(nSamples * 2);
			for (int i = 0; i < nSamples; i++) {
				putSample(i, left[i]);
			}
			return encode(nSamples * 2, mp3, mp3Size);
		}

		ensurePcm(nSamples * 4);
		for (int i = 0; i < nSamples; i++) {
			putSample(2 * i, left[i]);
			putSample(2 * i + 1, right[i]);
		}
		return encode(nSamples * 4, mp3, mp3Size);
	}

	/**
	 * @param pcm samples with the channels interleaved (L, R, L, R, ...)
	 * @param nSamplesPerChannel samples per channel
	 */
	public int encodeBufferInterleaved(short[] pcm, int nSamplesPerChannel, byte[] mp3, int mp3Size) {
		int n = nSamplesPerChannel * numChannels;
		ensurePcm(n * 2);
		for (int i = 0; i < n; i++) {
			putSample(i, pcm[i]);
		}
		return encode(n * 2, mp3, mp3Size);
	}

	/** Writes out the last frames. */
	public int encodeFlush(byte[] mp3, int mp3Size) {
		if (encoder == null) return drain(mp3, mp3Size);
		int n = encoder.encodeFinish(out);
		if (n > 0) keep(out, n);
		return drain(mp3, mp3Size);
	}

	public void close() {
		if (encoder != null) {
			encoder.close();
			encoder = null;
		}
	}

	private void ensurePcm(int bytes) {
		if (pcm.length < bytes) pcm = new byte[bytes];
	}

	/** Stores a sample as 16-bit little-endian at sample index i of the pcm buffer. */
	private void putSample(int i, short s) {
		pcm[2 * i] = (byte) s;
		pcm[2 * i + 1] = (byte) (s >> 8);
	}

	/** Feeds pcm[0..len) to the encoder in slices it accepts and hands out the result. */
	private int encode(int len, byte[] mp3, int mp3Size) {
		if (encoder == null) return drain(mp3, mp3Size);
		int slice = encoder.getPCMBufferSize();
		for (int off = 0; off < len; off += slice) {
			int n = encoder.encodeBuffer(pcm, off, Math.min(slice, len - off), out);
			if (n > 0) keep(out, n);
		}
		return drain(mp3, mp3Size);
	}

	private void keep(byte[] buf, int n) {
		if (pendingLen + n > pending.length) {
			byte[] bigger = new byte[Math.max(pendingLen + n, pending.length * 2)];
			System.arraycopy(pending, 0, bigger, 0, pendingLen);
			pending = bigger;
		}
		System.arraycopy(buf, 0, pending, pendingLen, n);
		pendingLen += n;
	}

	/** Moves as many kept bytes as fit into the start of mp3. */
	private int drain(byte[] mp3, int mp3Size) {
		int n = Math.min(pendingLen, Math.min(mp3Size, mp3.length));
		if (n <= 0) return 0;
		System.arraycopy(pending, 0, mp3, 0, n);
		System.arraycopy(pending, n, pending, 0, pendingLen - n);
		pendingLen -= n;
		return n;
	}
}

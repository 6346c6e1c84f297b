/*
 * Wraps a native Vorbis encoder. initEncoder must run first: it gets a handle from the native init
 * and keeps it for encodeBlock, which takes each block of 16-bit samples, and for encodeLast,
 * which finishes the stream. Output goes into byte arrays supplied by the caller, whose capacity
 * is passed as their length. The static block loads the ogg, vorbis and vorbis-stream libraries
 * when the class loads.
 */
package yuku.vorbislib;

import android.util.Log;

public class VorbisEncoder {
	int handle;

	public int initEncoder(int sampleRate, int channelCount, float quality, byte[] vorbisHeader) {
		long result = init(sampleRate, channelCount, quality, vorbisHeader, vorbisHeader.length);
		Log.d("vorbislib", "init returns 0x" + String.format("%016x", result));
		// The packed 64-bit result is split in two: the shift takes the handle from the upper
		// half, and the int cast keeps the lower half as the return code.
		handle = (int) (result >> 32);
		return (int) result;
	}
	
	public int encodeBlock(short[] buf, int off, int len, byte[] out) {
		return encode_block(handle, buf, off, len, out, out.length);
	}
	
	public int encodeLast(byte[] out) {
		return encode_last(handle, out, out.length);
	}
	
	// upper 32 bits of the result: handle, lower 32 bits: return value
	private native long init(int sampleRate, int channelCount, float quality, byte[] vorbisHeader, int vorbisHeaderSize);
	private native int encode_block(int handle, short[] buf, int off, int len, byte[] out, int outCapacity);
	private native int encode_last(int handle, byte[] out, int outCapacity);
	
	static {
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("vorbis-stream");
	}
}

package yuku.perekammp3.util;

/** One buffer of PCM samples passed from the slurp thread to the encode thread. */
public class Block {
	public int id;
	public short[] data;
	/** number of shorts in data; negative on a read error */
	public int len;
	/** 1 = audio, 2 = end of stream */
	public int flag;

	public Block(int id, int size) {
		this.id = id;
		this.data = new short[size];
	}

	public void reset() {
		len = 0;
		flag = 0;
	}
}

/*
 * Defines integer error codes, grouped as the comments mark them: codecs, AudioRecord, minimum
 * buffer size, MediaPlayer and licensing, plus general codes above.
 */
package yuku.perekammp3.util;

public class ErrorCodes {
	public static final String TAG = ErrorCodes.class.getSimpleName();

	/**
	 * Every value here is distinct, so each number names one constant; the numbering has gaps,
	 * such as 9 and 10.
	 */
	public static final int ERROR_init_ioException = 99;

	public static final int ERROR_lame_initParams = 2;
	public static final int ERROR_read = 3;

	/**
	 * Codecs
	 */
	public static final int ERROR_mfhFail = 4;
	public static final int ERROR_mediaCodec_configure_illegalArgument = 5;
	public static final int ERROR_mediaCodec_configure_otherException = 6;
	public static final int ERROR_flac_openStream = 7;
	public static final int ERROR_vorbis_init = 8;

	/**
	 * AudioRecord
	 */
	public static final int ERROR_audioRecord_state = 11;
	public static final int ERROR_audioRecord_recordState = 12;
	public static final int ERROR_audioRecord_ctor_illegalArgument = 13;

	/**
	 * AudioRecord getMinBufferSize
	 */
	public static final int ERROR_minBufferSize = 14;

	/**
	 * MediaPlayer
	 */
	public static final int ERROR_mediaplayer_setDataSource = 65;
	public static final int ERROR_mediaplayer_prepare = 66;
	/**
	 * Licensing
	 */
	public static final int ERROR_licensingApplicationError = 200;
}

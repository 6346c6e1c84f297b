package yuku.perekammp3.model;

import android.media.AudioFormat;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class RecordSettings implements Parcelable {
	/**
	 * Keeps the CPU running even when the screen is turned off.
	 */
	public static final int WAKELOCKTYPE_partial = 1;
	/**
	 * Keeps the CPU running, and keeps the screen displayed but dimmed.
	 */
	public static final int WAKELOCKTYPE_screenDim = 2;
	/**
	 * Keeps the CPU running, and keeps the screen displayed with the default brightness.
	 */
	public static final int WAKELOCKTYPE_screenBright = 3;


	/**
	 * For a encoding that has bitrate, this is the bitrate in kbps.
	 */
	public int bitrate;

	public int vorbis_quality;
	public int samplerate;
	public int minSpaceMb;
	public String filename;
	public FileType filetype;
	public boolean alternateIcon;
	public boolean hideNotification;
	public int maxTrialRecordSeconds;
	public int wakelockType;
	public int bufferSizeMult;
	public float gainMult;
	public int audioSource;
	public int channelConfig;
	public boolean append;

	/**
	 * The sample rate that is to be used for the final bitstream.
	 */
	public int outSamplerate;

	public long existingDurationMs;

	public long existingFileSize;

	public int stopTimerSeconds;

	public RecordSettings() {
	}

	public RecordSettings(final Parcel in) {
		filename = in.readString();
		// filetype travels as its ordinal, so reordering or inserting FileType constants misreads
		// earlier parcels, and an out-of-range value throws ArrayIndexOutOfBoundsException.
		filetype = FileType.values()[in.readInt()];
		bitrate = in.readInt();
		vorbis_quality = in.readInt();
		samplerate = in.readInt();
		minSpaceMb = in.readInt();
		alternateIcon = in.readByte() != 0x00;
		hideNotification = in.readByte() != 0x00;
		maxTrialRecordSeconds = in.readInt();
		wakelockType = in.readInt();
		bufferSizeMult = in.readInt();
		gainMult = in.readFloat();
		audioSource = in.readInt();
		channelConfig = in.readInt();
		append = in.readByte() != 0x00;
		outSamplerate = in.readInt();
		existingDurationMs = in.readLong();
		existingFileSize = in.readLong();
		stopTimerSeconds = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Write order must match the Parcel constructor field for field. filetype must be
		// non-null, or ordinal() throws NullPointerException.
		dest.writeString(filename);
		dest.writeInt(filetype.ordinal());
		dest.writeInt(bitrate);
		dest.writeInt(vorbis_quality);
		dest.writeInt(samplerate);
		dest.writeInt(minSpaceMb);
		dest.writeByte((byte) (alternateIcon ? 0x01 : 0x00));
		dest.writeByte((byte) (hideNotification ? 0x01 : 0x00));
		dest.writeInt(maxTrialRecordSeconds);
		dest.writeInt(wakelockType);
		dest.writeInt(bufferSizeMult);
		dest.writeFloat(gainMult);
		dest.writeInt(audioSource);
		dest.writeInt(channelConfig);
		dest.writeByte((byte) (append ? 0x01 : 0x00));
		dest.writeInt(outSamplerate);
		dest.writeLong(existingDurationMs);
		dest.writeLong(existingFileSize);
		dest.writeInt(stopTimerSeconds);
	}

	/**
	 * Any channelConfig other than CHANNEL_IN_STEREO counts as mono 16-bit: stereo gives 4 bytes
	 * per frame, mono 2.
	 */
	public int bytesPerAllChannelsSample() {
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 4 : 2;
	}

	public int shortsPerAllChannelsSample() {
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}

	public int shortsPerSecond() {
		// Example: 44100 Hz stereo gives 88200 shorts per second.
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? samplerate * 2 : samplerate;
	}

	public int numChannels() {
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}

	/**
	 * Returns the approximated byterate for this {@link RecordSettings}.
	 * This is similar to bitrate * 1000 / 8, but since some formats are naturally 'cbr', based on other parameters such as sample rate,
	 * those formats will ignore the bitrate setting.
	 * <p/>
	 * If it is too complicated to calculate the byterate, -1 is returned.
	 */
	public long getActualByterate() {
		// -1 remains only if filetype matches no case; a null filetype throws NullPointerException
		// at the switch.
		long byterate = -1;

		switch (filetype) {
			case ogg:
				// Vorbis is vbr, so only an approximate bitrate for the selected quality is known.
				byterate = 128L * getApproxVorbisBitrate();
				break;
			case wav:
				// uncompressed
				byterate = 2 * numChannels() * samplerate;
				break;
			case flac:
				// encoded, so indeterminate byterate. Just approximate here.
				byterate = (long) (0.75 * 2 * numChannels() * samplerate);
				break;
			case mp3:
			case m4a:
				// cbr, bitrate already set
				byterate = 128L * bitrate;
				break;
			case aac:
				// Same as m4a plus a fixed 96 bytes/s.
				byterate = 128L * bitrate + 96;
				break;
		}

		return byterate;
	}

	/**
	 * Returns the approximate bitrate in kbps of a vorbis quality measure.
	 * It is approximated, because VBR.
	 * If this vorbis quality is unknown, returns 128.
	 */
	private long getApproxVorbisBitrate() {
		// Any quality outside -1..10 falls back to 128 kbps.
		switch (vorbis_quality) {
			case -1: return 50;
			case 0: return 68;
			case 1: return 84;
			case 2: return 102;
			case 3: return 121;
			case 4: return 139;
			case 5: return 174;
			case 6: return 214;
			case 7: return 256;
			case 8: return 292;
			case 9: return 356;
			case 10: return 505;
			default: return 128;
		}
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public RecordSettings createFromParcel(final Parcel in) {
			return new RecordSettings(in);
		}

		@Override
		public RecordSettings[] newArray(final int size) {
			return new RecordSettings[size];
		}
	};

	/**
	 * Unknown or null strings return 0, which matches none of the WAKELOCKTYPE constants.
	 */
	public static int wakelockType_toInt(String wakelockType_str) {
		if ("partial".equals(wakelockType_str)) {
			return RecordSettings.WAKELOCKTYPE_partial;
		} else if ("screenDim".equals(wakelockType_str)) {
			return RecordSettings.WAKELOCKTYPE_screenDim;
		} else if ("screenBright".equals(wakelockType_str)) {
			return RecordSettings.WAKELOCKTYPE_screenBright;
		} else {
			return 0;
		}
	}

	public enum FileType {
		/**
		 * Declaration order sets the ordinal written to parcels, and the first matching extension
		 * wins in guess. prefValue strings must stay unique for fromPrefValue.
		 */
		mp3("mp3", "audio/mpeg", false /* needSeek */, false /* outputHandledByEncoder */, "1", QualityKind.bitrate),
		wav("wav", "audio/wav" /* unofficial */, true /* needSeek */, false /* outputHandledByEncoder */, "2", QualityKind.none),
		aac("aac", "audio/mp4a-latm", false /* needSeek */, false /* outputHandledByEncoder */, "3", QualityKind.bitrate_aac),
		flac("flac", "audio/flac", true /* needSeek */, false /* outputHandledByEncoder */, "4", QualityKind.none),
		ogg("ogg", "audio/ogg", false /* needSeek */, false /* outputHandledByEncoder */, "5", QualityKind.vorbis_quality),
		m4a("m4a", "audio/mp4", false /* needSeek */, true /* outputHandledByEncoder */, "6", QualityKind.bitrate_aac);

		public final String extension;
		public final String mimetype;
		public String prefValue;
		public boolean needSeek;
		public boolean outputHandledByEncoder;
		public QualityKind qualityKind;

		FileType(final String extension, final String mimetype, final boolean needSeek, final boolean outputHandledByEncoder, final String prefValue, final QualityKind qualityKind) {
			this.extension = extension;
			this.mimetype = mimetype;
			this.needSeek = needSeek;
			this.outputHandledByEncoder = outputHandledByEncoder;
			this.prefValue = prefValue;
			this.qualityKind = qualityKind;
		}

		/**
		 * An unknown or null prefValue falls back to wav.
		 */
		public static FileType fromPrefValue(final String prefValue) {
			for (final FileType ft : values()) {
				if (ft.prefValue.equals(prefValue)) {
					return ft;
				}
			}
			return wav;
		}

		public static String mimetype(final FileType filetype) {
			return filetype == null ? "audio/*" : filetype.mimetype;
		}

		public static FileType guess(final String filename) {
			for (final FileType ft : values()) {
				// The exact-case test runs first, then a Locale.US lowercase test, so "A.MP3"
				// matches mp3. A null filename throws NullPointerException; no match returns null.
				if (filename.endsWith("." + ft.extension) || filename.toLowerCase(Locale.US).endsWith("." + ft.extension)) {
					return ft;
				}
			}
			return null;
		}

		private static String allExtensionsPattern = null;

		/**
		 * Returns a pattern string that matches a regular expression like:
		 * <pre>
		 * mp3|wav|aac|flac|ogg|m4a
		 * </pre>
		 * This can be used for matching the extension part of a File
		 */
		public static String allExtensionsPattern() {
			// Built once and cached; concurrent first calls may each build it, but always to the
			// same string.
			if (allExtensionsPattern != null) return allExtensionsPattern;

			final StringBuilder sb = new StringBuilder();
			for (final FileType ft : values()) {
				if (sb.length() != 0) sb.append('|');
				sb.append(ft.extension);
			}

			return allExtensionsPattern = sb.toString();
		}
	}

	public static enum QualityKind {
		bitrate,
		bitrate_aac,
		vorbis_quality,
		none
	}

	@Override
	public String toString() {
		return "RecordSettings{" +
			"filename='" + filename + '\'' +
			", filetype=" + filetype +
			", bitrate=" + bitrate +
			", vorbis_quality=" + vorbis_quality +
			", samplerate=" + samplerate +
			", minSpaceMb=" + minSpaceMb +
			", alternateIcon=" + alternateIcon +
			", hideNotification=" + hideNotification +
			", maxTrialRecordSeconds=" + maxTrialRecordSeconds +
			", wakelockType=" + wakelockType +
			", bufferSizeMult=" + bufferSizeMult +
			", gainMult=" + gainMult +
			", audioSource=" + audioSource +
			", channelConfig=" + channelConfig +
			", append=" + append +
			", outSamplerate=" + outSamplerate +
			", existingDurationMs=" + existingDurationMs +
			", existingFileSize=" + existingFileSize +
			", stopTimerSeconds=" + stopTimerSeconds +
			'}';
	}
}

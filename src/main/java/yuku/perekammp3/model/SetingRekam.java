package yuku.perekammp3.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SetingRekam implements Parcelable {
	/** Nama file */
	public String filename;
	
	/** Pengkodean bit rate untuk mp3 */
	public int mode;
	public static final int MODE_cbr = 1;
	
	/** Bit rate untuk mp3 */
	public int bitrate;
	
	/** nilai quality encode mp3 */
	public int quality;
	
	/** sample rate */
	public int samplerate;
	
	/** tipe output */
	public int filetype;
	public static final int FILETYPE_mp3 = 1;
	
	/** sisa space minimal dalam mb */
	public int minSpaceMb;
	
	/** kalau true menggunakan icon yg berbeda */
	public boolean alternateIcon;
	
	/** waktu maksimal perekaman kalau trial */
	public int maxTrialRecordSeconds;
	
	/** tipe wakelock yg dipake. kalau 1, pake partial. kalau 2, pake screen dim, kalau 3, pake screen bright */
	public int wakelockType;
	public static final int WAKELOCKTYPE_partial = 1;
	public static final int WAKELOCKTYPE_screenDim = 2;
	public static final int WAKELOCKTYPE_screenBright = 3;
	
	/** mult untuk ukuran buffer rekam */
	public int bufferSizeMult;
	
	/** mult untuk gain */
	public float gainMult;
	
	/** MediaRecorder.AudioSource.* */
	public int audioSource;
	
	/**
	 * Returns 0 for any other string, including null, since equals is called on the literal.
	 */
	public static int wakelockType_toInt(String type) {
		if ("partial".equals(type)) return WAKELOCKTYPE_partial; //$NON-NLS-1$
		if ("screenDim".equals(type)) return WAKELOCKTYPE_screenDim; //$NON-NLS-1$
		if ("screenBright".equals(type)) return WAKELOCKTYPE_screenBright; //$NON-NLS-1$
		return 0;
	}
	
	public SetingRekam() {
	}
	
	/**
	 * The read order must mirror writeToParcel field for field; filetype is read before mode,
	 * unlike the declaration order.
	 */
	public SetingRekam(Parcel source) {
		filename = source.readString();
		filetype = source.readInt();
		mode = source.readInt();
		bitrate = source.readInt();
		quality = source.readInt();
		samplerate = source.readInt();
		minSpaceMb = source.readInt();
		// Stored as one byte, so any value other than 0 reads back as true.
		alternateIcon = source.readByte() != 0;
		maxTrialRecordSeconds = source.readInt();
		wakelockType = source.readInt();
		bufferSizeMult = source.readInt();
		gainMult = source.readFloat();
		audioSource = source.readInt();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Keep in step with the Parcel constructor. A field written out of order shifts every value
	 * read after it.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filename);
		dest.writeInt(filetype);
		dest.writeInt(mode);
		dest.writeInt(bitrate);
		dest.writeInt(quality);
		dest.writeInt(samplerate);
		dest.writeInt(minSpaceMb);
		dest.writeByte((byte) (alternateIcon? 1: 0));
		dest.writeInt(maxTrialRecordSeconds);
		dest.writeInt(wakelockType);
		dest.writeInt(bufferSizeMult);
		dest.writeFloat(gainMult);
		dest.writeInt(audioSource);
	}

	public static final Parcelable.Creator<SetingRekam> CREATOR = new Creator<SetingRekam>() {
		public SetingRekam[] newArray(int size) {
			return new SetingRekam[size];
		}
		
		public SetingRekam createFromParcel(Parcel source) {
			return new SetingRekam(source);
		}
	};
	
	@Override public String toString() {
		return "SetingRekam{" //$NON-NLS-1$
		+ "samplerate=" + samplerate //$NON-NLS-1$
		+ " filetype=" + filetype //$NON-NLS-1$
		+ " mode=" + mode //$NON-NLS-1$
		+ " bitrate=" + bitrate //$NON-NLS-1$
		+ " quality=" + quality //$NON-NLS-1$
		+ " minSpaceMb=" + minSpaceMb //$NON-NLS-1$
		+ " altIcon=" + alternateIcon //$NON-NLS-1$
		+ " wakelockType=" + wakelockType //$NON-NLS-1$
		+ " bufSizeMult=" + bufferSizeMult //$NON-NLS-1$
		+ " gainMult=" + gainMult //$NON-NLS-1$
		+ " audioSource=" + audioSource //$NON-NLS-1$
		+ " filename=" + filename //$NON-NLS-1$
		+ "}"; //$NON-NLS-1$
	}
}

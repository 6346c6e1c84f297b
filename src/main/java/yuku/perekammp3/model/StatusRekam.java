package yuku.perekammp3.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Informasi statistik rekam */
public class StatusRekam implements Parcelable {
	/** ukuran output rekam dalam bytes */
	public long ukuranOutput;
	
	/** jumlah sample yang sudah dibaca */
	public long sampleDibaca;
	
	/**
	 * nama file.
	 */
	public String filename;
	public int samplerate;
	
	public StatusRekam() {
	}
	
	/**
	 * The read order must match writeToParcel: two longs, then the filename string, then
	 * samplerate.
	 */
	public StatusRekam(Parcel source) {
		ukuranOutput = source.readLong();
		sampleDibaca = source.readLong();
		filename = source.readString();
		samplerate = source.readInt();
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Changing this order or adding a field requires the same change in the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(ukuranOutput);
		dest.writeLong(sampleDibaca);
		dest.writeString(filename);
		dest.writeInt(samplerate);
	}
	
	public static final Parcelable.Creator<StatusRekam> CREATOR = new Creator<StatusRekam>() {
		public StatusRekam[] newArray(int size) {
			return new StatusRekam[size];
		}
		
		public StatusRekam createFromParcel(Parcel source) {
			return new StatusRekam(source);
		}
	};
}

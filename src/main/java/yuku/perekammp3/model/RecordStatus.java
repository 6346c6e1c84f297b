/*
 * Carries recording statistics between components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same four fields in the same order.
 */
package yuku.perekammp3.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Informasi statistik rekam */
public class RecordStatus implements Parcelable {
	/** ukuran output rekam dalam bytes */
	public long ukuranOutput;
	
	/** jumlah sample yang sudah dibaca */
	public long sampleDibaca;
	
	/**
	 * nama file.
	 */
	public String filename;
	public int samplerate;
	
	public RecordStatus() {
	}
	
	/**
	 * The read order mirrors writeToParcel exactly. Reordering either side alone misassigns fields
	 * or misreads the data.
	 */
	public RecordStatus(Parcel source) {
		ukuranOutput = source.readLong();
		sampleDibaca = source.readLong();
		filename = source.readString();
		samplerate = source.readInt();
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(ukuranOutput);
		dest.writeLong(sampleDibaca);
		dest.writeString(filename);
		dest.writeInt(samplerate);
	}
	
	public static final Parcelable.Creator<RecordStatus> CREATOR = new Creator<RecordStatus>() {
		public RecordStatus[] newArray(int size) {
			return new RecordStatus[size];
		}
		
		public RecordStatus createFromParcel(Parcel source) {
			return new RecordStatus(source);
		}
	};
}

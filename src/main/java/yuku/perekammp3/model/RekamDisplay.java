/*
 * Holds everything the recording screen needs to draw its state, passed as a Parcelable. This
 * covers button flags, duration, filename, disk figures, peak level and a pending dialog.
 * Serialization is symmetric: the Parcel constructor reads in exactly the order writeToParcel
 * writes.
 */
package yuku.perekammp3.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Informasi yang digunakan untuk menampilkan layar rekam */
public class RekamDisplay implements Parcelable {
	public boolean bRekam_ev;
	public boolean bPause_ev;
	public boolean bStop_enabled;
	public boolean bPause_on;
	public long durationInSeconds;
	public String recordingFilename;
	public long diskSpaceRemaining;
	public long currentRecordingSize;
	public int peak;

	public String dialogMessage;
	/** a number that changes to signal a new dialog. */
	public int dialogNonce;

	public RekamDisplay() {}

	public RekamDisplay(Parcel p) {
		// Booleans travel as single bytes, where any nonzero byte reads as true.
		this.bRekam_ev = p.readByte() != 0;
		this.bPause_ev = p.readByte() != 0;
		this.bStop_enabled = p.readByte() != 0;
		this.bPause_on = p.readByte() != 0;
		this.durationInSeconds = p.readLong();
		this.recordingFilename = p.readString();
		this.diskSpaceRemaining = p.readLong();
		this.currentRecordingSize = p.readLong();
		this.peak = p.readInt();
		// dialogNonce is read before dialogMessage, unlike their declaration order. This matches
		// the write order, so the two methods must change together.
		this.dialogNonce = p.readInt();
		this.dialogMessage = p.readString();
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (bRekam_ev? 1: 0));
		dest.writeByte((byte) (bPause_ev? 1: 0));
		dest.writeByte((byte) (bStop_enabled? 1: 0));
		dest.writeByte((byte) (bPause_on? 1: 0));
		dest.writeLong(durationInSeconds);
		dest.writeString(recordingFilename);
		dest.writeLong(diskSpaceRemaining);
		dest.writeLong(currentRecordingSize);
		dest.writeInt(peak);
		dest.writeInt(dialogNonce);
		dest.writeString(dialogMessage);
	}

	public static final Parcelable.Creator<RekamDisplay> CREATOR = new Parcelable.Creator<RekamDisplay>() {
		@Override public RekamDisplay createFromParcel(Parcel p) {
			return new RekamDisplay(p);
		}

		@Override public RekamDisplay[] newArray(int size) {
			return new RekamDisplay[size];
		}
	};
}

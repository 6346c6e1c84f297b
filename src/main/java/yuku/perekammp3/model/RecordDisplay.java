/*
 * Snapshot of what the recorder screen shows (button states, duration, filename, disk and size
 * figures, peak, dialog data) that can be packed into a Parcel. writeToParcel writes the fields in
 * a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package yuku.perekammp3.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordDisplay implements Parcelable {
	public boolean bRecord_ev;
	public boolean bPause_ev;
	public boolean bStop_enabled;
	public boolean bPause_on;
	public long durationInSeconds;
	public String recordingFilename;
	public long diskSpaceRemaining;
	public long currentRecordingSize;
	public long actualByterate;
	public int peak;
	public int dialogNonce;
	public String dialogMessage;

	public RecordDisplay() {
	}

	/**
	 * Reads must mirror writeToParcel field for field; changing the order or count in only one of
	 * the two makes every later value come from the wrong slot.
	 */
	public RecordDisplay(Parcel in) {
		bRecord_ev = in.readByte() != 0;
		bPause_ev = in.readByte() != 0;
		bStop_enabled = in.readByte() != 0;
		bPause_on = in.readByte() != 0;
		durationInSeconds = in.readLong();
		recordingFilename = in.readString();
		diskSpaceRemaining = in.readLong();
		currentRecordingSize = in.readLong();
		actualByterate = in.readLong();
		peak = in.readInt();
		dialogNonce = in.readInt();
		dialogMessage = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans go out as bytes 1 or 0, and the Parcel constructor reads any nonzero byte back
		// as true.
		dest.writeByte((byte) (bRecord_ev ? 0x01 : 0x00));
		dest.writeByte((byte) (bPause_ev ? 0x01 : 0x00));
		dest.writeByte((byte) (bStop_enabled ? 0x01 : 0x00));
		dest.writeByte((byte) (bPause_on ? 0x01 : 0x00));
		dest.writeLong(durationInSeconds);
		dest.writeString(recordingFilename);
		dest.writeLong(diskSpaceRemaining);
		dest.writeLong(currentRecordingSize);
		dest.writeLong(actualByterate);
		dest.writeInt(peak);
		dest.writeInt(dialogNonce);
		dest.writeString(dialogMessage);
	}

	/**
	 * newArray only allocates an array of the given size, with every element null.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public RecordDisplay createFromParcel(Parcel in) {
			return new RecordDisplay(in);
		}

		@Override
		public RecordDisplay[] newArray(int size) {
			return new RecordDisplay[size];
		}
	};
}

/*
 * Reads WakeLockEvent objects out of a Parcel and writes them back, serving as the
 * Parcelable.Creator for that type. The reader walks entries up to an end offset, storing each one
 * by its field number into a local, then passes all locals to the WakeLockEvent constructor. The
 * static writer emits the same field numbers between a start call and a closing call, so reader
 * and writer must keep identical numbering.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

import java.util.ArrayList;

public class zzg implements Parcelable.Creator {

	public WakeLockEvent And(Parcel parcel) {
		// The loop below reads only up to this offset.
		int end = zza.he(parcel);
		long eventTime = 0;
		int eventType = 0;
		String stringField4 = null;
		int intField5 = 0;
		ArrayList list = null;
		String stringField10 = null;
		long lock = 0;
		int intField14 = 0;
		String stringField12 = null;
		String stringField13 = null;
		float floatField15 = 0.0f;
		// Locals keep these defaults for any field number absent from the parcel, so a parcel
		// carrying only fields 1 and 2 yields null strings, a null list and zero numbers.
		int versionCode = 0;
		while (parcel.dataPosition() < end) {
			int currentPosition = zza.And(parcel);
			// fields are matched by their id; unknown ids are skipped
			switch (zza.And(currentPosition)) {
			case 1:
				versionCode = zza.said(parcel, currentPosition);
				break;
			case 2:
				eventTime = zza.Lord(parcel, currentPosition);
				break;
			case 4:
				stringField4 = zza.believe(parcel, currentPosition);
				break;
			case 5:
				intField5 = zza.said(parcel, currentPosition);
				break;
			case 6:
				list = zza.worshipped(parcel, currentPosition);
				break;
			case 8:
				lock = zza.Lord(parcel, currentPosition);
				break;
			case 10:
				stringField10 = zza.believe(parcel, currentPosition);
				break;
			case 11:
				eventType = zza.said(parcel, currentPosition);
				break;
			case 12:
				stringField12 = zza.believe(parcel, currentPosition);
				break;
			case 13:
				stringField13 = zza.believe(parcel, currentPosition);
				break;
			case 14:
				intField14 = zza.said(parcel, currentPosition);
				break;
			case 15:
				floatField15 = zza.I(parcel, currentPosition);
				break;
			default:
				// Consuming the unmatched entry keeps the next header read aligned.
				zza.he(parcel, currentPosition);
				break;
			}
		}
		// Reading past end means an entry overran the declared size, so nothing is built.
		if (parcel.dataPosition() == end) {
			// Argument order differs from field order: field 12 is passed before 8, and 10 after
			// 14.
			return new WakeLockEvent(versionCode, eventTime, eventType, stringField4, intField5, list, stringField12, lock, intField14, stringField10, stringField13, floatField15);
		}
		throw new zza.zza("Overread allowed size end=" + end, parcel);
	}

	public WakeLockEvent[] And(int size) {
		return new WakeLockEvent[size];
	}

	static void And(WakeLockEvent event, Parcel dest, int secondsOffset) {
		int headerStart = zzb.And(dest);
		zzb.And(dest, 1, event.And);
		zzb.And(dest, 2, event.And());
		zzb.And(dest, 4, event.said(), false);
		zzb.And(dest, 5, event.I());
		zzb.And(dest, 6, event.believe(), false);
		zzb.And(dest, 8, event.him());
		zzb.And(dest, 10, event.Lord(), false);
		zzb.And(dest, 11, event.he());
		zzb.And(dest, 12, event.worshipped(), false);
		zzb.And(dest, 13, event.Jesus(), false);
		zzb.And(dest, 14, event.Howbeit());
		zzb.And(dest, 15, event.spake());
		// Closes the block opened by headerStart after every field is written.
		zzb.And(dest, headerStart);
	}

	@Override
	public Object[] newArray(int size) {
		return And(size);
	}

	@Override
	public Object createFromParcel(Parcel parcel) {
		return And(parcel);
	}
}

/*
 * Subclass of zzc$zzc that passes its bytes up and returns zzc$zza.And output from he.
 */
package com.google.android.gms.common;

final class zzc$zzcp$1 extends zzc$zzc {
	zzc$zzcp$1(byte[] ba) {
		super(ba);
	}

	@Override
	protected byte[] he() {
		return zzc$zza.And("");
	}
}

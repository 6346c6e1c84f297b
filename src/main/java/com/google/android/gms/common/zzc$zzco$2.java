/*
 * Subclass of zzc$zzc that passes its bytes up and returns zzc$zza.And output from he.
 */
package com.google.android.gms.common;

final class zzc$zzco$2 extends zzc$zzc {
	zzc$zzco$2(byte[] ba) {
		super(ba);
	}

	@Override
	protected byte[] he() {
		return zzc$zza.And("");
	}
}

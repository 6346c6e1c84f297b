/*
 * Subclass of zzc$zzc that passes its bytes to the superclass, with he returning zzc$zza.And("").
 */
package com.google.android.gms.common;

final class zzc$zzcf$1 extends zzc$zzc {

	zzc$zzcf$1(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected byte[] he() {
		return zzc$zza.And("");
	}
}

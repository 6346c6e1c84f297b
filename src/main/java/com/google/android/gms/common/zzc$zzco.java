/*
 * Static array of two zzc$zza entries, built once when this class initializes.
 */
package com.google.android.gms.common;

final class zzc$zzco {
	static final zzc$zza[] And = { new zzc$zzco$1(zzc$zza.And("")),
			new zzc$zzco$2(zzc$zza.And("")) };
}

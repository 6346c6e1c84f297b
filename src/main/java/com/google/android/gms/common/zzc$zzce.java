/*
 * Holds one static two-element zzc$zza array, filled with a zzc$zzce$1 and a zzc$zzce$2, each
 * built from zzc$zza.And("").
 */
package com.google.android.gms.common;

final class zzc$zzce {

	static final zzc$zza[] And = new zzc$zza[] {
			new zzc$zzce$1(zzc$zza.And("")),
			new zzc$zzce$2(zzc$zza.And("")) };
}

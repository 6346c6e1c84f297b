/*
 * Holds a two-element zzc$zza array, built once at class initialization, holding a zzc$zzbx$1 and
 * then a zzc$zzbx$2.
 */
package com.google.android.gms.common;

final class zzc$zzbx {
    static final zzc$zza[] And = new zzc$zza[]{
            new zzc$zzbx$1(zzc$zza.And("")),
            new zzc$zzbx$2(zzc$zza.And(""))
    };
}

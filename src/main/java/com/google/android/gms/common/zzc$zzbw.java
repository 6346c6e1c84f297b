/*
 * Holds a one-element zzc$zza array, built once when the class is initialized, whose single
 * element is a zzc$zzbw$1.
 */
package com.google.android.gms.common;

final class zzc$zzbw {

    static final zzc$zza[] And = new zzc$zza[]{
            new zzc$zzbw$1(zzc$zza.And(""))
    };
}

/*
 * Static two-element zzc$zza array built from zzc$zzd$1 and zzc$zzd$2 instances.
 */
package com.google.android.gms.common;

final class zzc$zzd {
    static final zzc$zza[] And = new zzc$zza[]{new zzc$zzd$1(zzc$zza.And("")), new zzc$zzd$2(zzc$zza.And(""))};
}

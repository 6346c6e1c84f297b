/*
 * Static two-element zzc$zza array built from zzc$zzcs$1 and zzc$zzcs$2 instances.
 */
package com.google.android.gms.common;

final class zzc$zzcs {
    static final zzc$zza[] And = new zzc$zza[]{new zzc$zzcs$1(zzc$zza.And("")), new zzc$zzcs$2(zzc$zza.And(""))};
}

/*
 * Holds a static array of the two zzc$zzaa$ subclasses, each built from ISO-8859-1 bytes.
 */
package com.google.android.gms.common;

final class zzc$zzaa {
    static final zzc$zza[] And = new zzc$zza[]{new zzc$zzaa$1(zzc$zza.And("")), new zzc$zzaa$2(zzc$zza.And(""))};

    zzc$zzaa() {
    }
}

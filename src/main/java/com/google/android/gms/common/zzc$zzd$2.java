/*
 * Subclass of zzc$zzc whose he() returns a fresh zzc$zza.And result, separate from the constructor
 * bytes.
 */
package com.google.android.gms.common;

final class zzc$zzd$2 extends zzc$zzc {
    zzc$zzd$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] he() {
        return zzc$zza.And("");
    }
}

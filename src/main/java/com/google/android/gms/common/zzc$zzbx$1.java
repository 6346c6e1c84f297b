/*
 * Subclass of zzc$zzc that passes its constructor array up unchanged and overrides he() with a
 * zzc$zza.And result.
 */
package com.google.android.gms.common;

final class zzc$zzbx$1 extends zzc$zzc {
    zzc$zzbx$1(byte[] hex) {
        super(hex);
    }

    @Override
    protected byte[] he() {
        return zzc$zza.And("");
    }
}

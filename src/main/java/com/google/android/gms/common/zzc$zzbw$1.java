/*
 * Subclass of zzc$zzc that hands its array to the superclass and overrides he() to return the
 * result of zzc$zza.And.
 */
package com.google.android.gms.common;

final class zzc$zzbw$1 extends zzc$zzc {

    zzc$zzbw$1(byte[] hex) {
        super(hex);
    }

    @Override
    protected byte[] he() {
        return zzc$zza.And("");
    }
}

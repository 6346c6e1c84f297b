/*
 * Second subclass of zzc$zzc; its he() returns ISO-8859-1 bytes through zzc$zza.And.
 */
package com.google.android.gms.common;

final class zzc$zzaa$2 extends zzc$zzc {
    zzc$zzaa$2(byte[] data) {
        super(data);
    }

    @Override
    protected byte[] he() {
        return zzc$zza.And("");
    }
}

/*
 * Holds byte data for comparison: hashCode is fixed from the constructor's bytes, while equals
 * compares the bytes each subclass returns from And().
 */
package com.google.android.gms.common;

import com.google.android.gms.common.internal.zzx;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class zzc$zza {
    private int And;

    protected zzc$zza(byte[] data) {
        zzx.he(data.length == 25, "cert hash data has incorrect length");
        this.And = Arrays.hashCode(data);
    }

    protected static byte[] And(String str) {
        try {
            // Every JVM must support ISO-8859-1, which maps each char up to 255 to one byte, so
            // the AssertionError path should not occur.
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    abstract byte[] And();

    @Override
    public boolean equals(Object that) {
        if (that == null || !(that instanceof zzc$zza)) {
            return false;
        }
        zzc$zza them = (zzc$zza) that;
        return Arrays.equals(And(), them.And());
    }

    @Override
    public int hashCode() {
        return this.And;
    }
}

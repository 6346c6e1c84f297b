/*
 * Builds two static tables of zzc$zza entries when the class is initialized, by reading the static
 * And arrays of many holder classes, each of which is initialized on first access. The first table
 * takes chosen elements, mostly index 0, while the second concatenates whole arrays through the
 * varargs join method, so it also holds every further element and holders absent from the first,
 * such as zzc$zzn. The class keeps no instance state, and both tables are fixed once built.
 */
package com.google.android.gms.common;

class zzc {
    /**
     * Picks single entries, with zzc$zzk and zzc$zzcc each adding indexes 0 and 1; an empty holder
     * array here would throw ArrayIndexOutOfBoundsException during class initialization.
     */
    static final zzc$zza[] And = new zzc$zza[]{zzc$zzbu.And[0], zzc$zzbv.And[0], zzc$zzbn.And[0], zzc$zzu.And[0], zzc$zzam.And[0], zzc$zzq.And[0], zzc$zzbo.And[0], zzc$zzas.And[0], zzc$zzt.And[0], zzc$zzr.And[0], zzc$zzbm.And[0], zzc$zzbd.And[0], zzc$zzbr.And[0], zzc$zzae.And[0], zzc$zzbc.And[0], zzc$zzbs.And[0], zzc$zzcr.And[0], zzc$zzar.And[0], zzc$zzck.And[0], zzc$zzcl.And[0], zzc$zzch.And[0], zzc$zzal.And[0], zzc$zzaw.And[0], zzc$zzau.And[0], zzc$zzav.And[0], zzc$zzcj.And[0], zzc$zzh.And[0], zzc$zzaj.And[0], zzc$zzak.And[0], zzc$zzbi.And[0], zzc$zzaz.And[0], zzc$zzk.And[0], zzc$zzk.And[1], zzc$zzaf.And[0], zzc$zzad.And[0], zzc$zzi.And[0], zzc$zze.And[0], zzc$zzcq.And[0], zzc$zzay.And[0], zzc$zzcc.And[0], zzc$zzcc.And[1], zzc$zzat.And[0], zzc$zzax.And[0], zzc$zzai.And[0], zzc$zzx.And[0], zzc$zzaq.And[0], zzc$zzaa.And[0], zzc$zzbb.And[0], zzc$zzcn.And[0], zzc$zzcp.And[0], zzc$zzbh.And[0], zzc$zzbt.And[0], zzc$zzcs.And[0], zzc$zzbz.And[0], zzc$zzbq.And[0], zzc$zzbg.And[0], zzc$zzw.And[0], zzc$zzao.And[0], zzc$zzby.And[0], zzc$zzl.And[0], zzc$zzz.And[0], zzc$zzap.And[0], zzc$zzbk.And[0], zzc$zzca.And[0], zzc$zzm.And[0], zzc$zzah.And[0], zzc$zzba.And[0], zzc$zzci.And[0], zzc$zzab.And[0], zzc$zzg.And[0], zzc$zzcg.And[0], zzc$zzj.And[0], zzc$zzbf.And[0], zzc$zzcd.And[0], zzc$zzp.And[0], zzc$zzs.And[0], zzc$zzo.And[0], zzc$zzy.And[0], zzc$zzbj.And[0], zzc$zzv.And[0], zzc$zzbx.And[0], zzc$zzbl.And[0], zzc$zzbe.And[0], zzc$zzbw.And[0], zzc$zzcf.And[0], zzc$zzag.And[0], zzc$zzcm.And[0], zzc$zzd.And[0], zzc$zzac.And[0], zzc$zzcb.And[0], zzc$zzan.And[0], zzc$zzbp.And[0], zzc$zzce.And[0], zzc$zzco.And[0], zzc$zzf.And[0]};
    /**
     * Declared after And, so it initializes second; the order of the arguments sets the order of
     * the result.
     */
    static final zzc$zza[] he = And(zzc$zzbu.And, zzc$zzbv.And, zzc$zzn.And, zzc$zzbn.And, zzc$zzu.And, zzc$zzam.And, zzc$zzq.And, zzc$zzbo.And, zzc$zzas.And, zzc$zzt.And, zzc$zzr.And, zzc$zzbm.And, zzc$zzbd.And, zzc$zzbr.And, zzc$zzae.And, zzc$zzbc.And, zzc$zzbs.And, zzc$zzcr.And, zzc$zzar.And, zzc$zzck.And, zzc$zzcl.And, zzc$zzch.And, zzc$zzal.And, zzc$zzaw.And, zzc$zzau.And, zzc$zzav.And, zzc$zzcj.And, zzc$zzh.And, zzc$zzaj.And, zzc$zzak.And, zzc$zzbi.And, zzc$zzaz.And, zzc$zzk.And, zzc$zzaf.And, zzc$zzad.And, zzc$zzi.And, zzc$zze.And, zzc$zzcq.And, zzc$zzay.And, zzc$zzcc.And, zzc$zzat.And, zzc$zzax.And, zzc$zzai.And, zzc$zzx.And, zzc$zzaq.And, zzc$zzaa.And, zzc$zzbb.And, zzc$zzcn.And, zzc$zzcp.And, zzc$zzbh.And, zzc$zzbt.And, zzc$zzcs.And, zzc$zzbz.And, zzc$zzbq.And, zzc$zzbg.And, zzc$zzw.And, zzc$zzao.And, zzc$zzby.And, zzc$zzl.And, zzc$zzz.And, zzc$zzap.And, zzc$zzbk.And, zzc$zzca.And, zzc$zzm.And, zzc$zzah.And, zzc$zzba.And, zzc$zzci.And, zzc$zzab.And, zzc$zzg.And, zzc$zzcg.And, zzc$zzj.And, zzc$zzbf.And, zzc$zzcd.And, zzc$zzp.And, zzc$zzs.And, zzc$zzo.And, zzc$zzy.And, zzc$zzbj.And, zzc$zzv.And, zzc$zzbx.And, zzc$zzbl.And, zzc$zzbe.And, zzc$zzbw.And, zzc$zzcf.And, zzc$zzag.And, zzc$zzcm.And, zzc$zzd.And, zzc$zzac.And, zzc$zzcb.And, zzc$zzan.And, zzc$zzbp.And, zzc$zzce.And, zzc$zzco.And, zzc$zzf.And);

    zzc() {
    }

    // Joins the given arrays, in order, into one array.
    static zzc$zza[] And(zzc$zza[]... parts) {
        // The first pass sums lengths so the result is allocated once at its exact size; a null
        // part would throw NullPointerException here.
        int totalLength = 0;
        int partCount = parts.length;
        for (int partIndex = 0; partIndex < partCount; partIndex++) {
            totalLength += parts[partIndex].length;
        }
        zzc$zza[] combined = new zzc$zza[totalLength];
        // destPos runs across all parts while i restarts for each part; for parts of lengths 2, 0
        // and 1, destPos takes 0, 1, 2 and the empty part adds nothing.
        int destPos = 0;
        for (int partIndex = 0; partIndex < partCount; partIndex++) {
            zzc$zza[] part = parts[partIndex];
            int i = 0;
            while (i < part.length) {
                combined[destPos] = part[i];
                i++;
                destPos++;
            }
        }
        return combined;
    }
}

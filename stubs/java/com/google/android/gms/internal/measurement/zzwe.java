// Stand-in for the tag-manager runtime's value helpers of Play services (obfuscated, not served by
// any registry).
package com.google.android.gms.internal.measurement;

public class zzwe {
    /** A copy of the value that holds no references: MacroEvaluator fills in its expanded parts. */
    public static zzm zzk(zzm value) {
        zzm copy = new zzm();
        copy.type = value.type;
        copy.zzpy = value.zzpy;
        copy.zzpz = value.zzpz;
        copy.zzqa = value.zzqa;
        copy.zzqb = value.zzqb;
        copy.zzqc = value.zzqc;
        copy.zzqf = value.zzqf;
        copy.zzqg = value.zzqg;
        return copy;
    }
}

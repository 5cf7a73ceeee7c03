// Stand-in for the tag-manager runtime's value type of Play services (obfuscated, not served by any
// registry): one value of a container, with the fields MacroEvaluator reads.
package com.google.android.gms.internal.measurement;

public class zzm {
    public static final int STRING = 1;
    public static final int LIST = 2;
    public static final int MAP = 3;
    public static final int MACRO_REFERENCE = 4;
    public static final int FUNCTION_ID = 5;
    public static final int TEMPLATE = 7;
    public static final int BOOLEAN = 8;

    private static final zzm[] NONE = new zzm[0];

    public int type;
    /** True when the value holds macro references, so it must be expanded before use. */
    public boolean zzqh;
    /** List items. */
    public zzm[] zzpy = NONE;
    /** Map keys, and the values at the same places in zzqa. */
    public zzm[] zzpz = NONE;
    public zzm[] zzqa = NONE;
    /** The name of the macro a reference stands for. */
    public String zzqb;
    /** A string, a boolean written as a string, or a function id. */
    public String zzqc;
    /** The parts of a template, joined as strings. */
    public zzm[] zzqf = NONE;
    /** Escapings applied to a macro's value where it is referenced. */
    public int[] zzqg = new int[0];

    @Override
    public String toString() {
        return "zzm{type=" + type + ", zzqc=" + zzqc + ", zzqb=" + zzqb + "}";
    }
}

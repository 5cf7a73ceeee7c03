// Stand-in for the tag-manager runtime's property keys of Play services (obfuscated, not served by
// any registry).
package com.google.android.gms.internal.measurement;

public enum zzb {
    /** The property of a call that names the function to run. */
    FUNCTION("function");

    private final String key;

    zzb(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}

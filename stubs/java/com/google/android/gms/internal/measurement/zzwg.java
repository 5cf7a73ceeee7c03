// Stand-in for the tag-manager runtime's function call of Play services (obfuscated, not served by
// any registry): the properties of one call, and what to push once it has run.
package com.google.android.gms.internal.measurement;

import java.util.LinkedHashMap;
import java.util.Map;

public class zzwg {
    private final Map<String, zzm> properties;
    private final zzm pushAfterEvaluate;

    public zzwg(Map<String, zzm> properties, zzm pushAfterEvaluate) {
        this.properties = new LinkedHashMap<>(properties);
        this.pushAfterEvaluate = pushAfterEvaluate;
    }

    /** The call's properties, the function id among them. */
    public Map<String, zzm> zzrg() {
        return properties;
    }

    /** The value pushed to the data layer after the call; may be null. */
    public zzm zzou() {
        return pushAfterEvaluate;
    }

    /** Keeps the expanded value of a property, so a later call need not expand it again. */
    public void zza(String key, zzm value) {
        properties.put(key, value);
    }
}

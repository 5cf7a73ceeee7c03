// Stand-in for the tag-manager runtime's rule of Play services (obfuscated, not served by any
// registry): predicates that must hold or must not, and the calls the rule adds and removes.
package com.google.android.gms.internal.measurement;

import java.util.Set;

public class zzwk {
    private final Set<zzwg> positive;
    private final Set<zzwg> negative;
    private final Set<zzwg> added;
    private final Set<zzwg> removed;

    public zzwk(Set<zzwg> positive, Set<zzwg> negative, Set<zzwg> added, Set<zzwg> removed) {
        this.positive = positive;
        this.negative = negative;
        this.added = added;
        this.removed = removed;
    }

    /** Predicates that must all hold. */
    public Set<zzwg> zzri() {
        return positive;
    }

    /** Predicates none of which may hold. */
    public Set<zzwg> zzrj() {
        return negative;
    }

    /** Calls the rule enables when it applies. */
    public Set<zzwg> addedCalls() {
        return added;
    }

    /** Calls the rule disables when it applies. */
    public Set<zzwg> removedCalls() {
        return removed;
    }
}

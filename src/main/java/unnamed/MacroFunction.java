package unnamed;

import com.google.android.gms.internal.measurement.zzm;

import java.util.Set;

/**
 * Backing implementation for a function id; a call fails unless every name in requiredKeys is
 * among its properties.
 */
abstract class MacroFunction {
    public abstract boolean isCacheable();

    public abstract zzm evaluate();

    Set<String> requiredKeys;
}

/*
 * A function that MacroEvaluator can run. It declares the parameter keys it needs, and the
 * evaluator checks them before calling evaluate; isCacheable decides whether the result may be
 * cached.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzm;

import java.util.Map;
import java.util.Set;

abstract class MacroFunction {
    public abstract boolean isCacheable();

    /** Runs the function on the call's expanded properties. */
    public abstract zzm evaluate(Map<String, zzm> parameters);

    /**
     * MacroEvaluator rejects a call whose expanded properties lack any key in this set.
     */
    final Set<String> requiredKeys;

    MacroFunction(Set<String> requiredKeys) {
        this.requiredKeys = requiredKeys;
    }
}

/*
 * Strategy for gathering a rule's added and removed tag calls into caller-supplied sets.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzwg;
import com.google.android.gms.internal.measurement.zzwk;

import java.util.Set;

/** Collects the calls an applying rule adds and removes. */
interface RuleCollector {
  void collect(zzwk rule, Set<zzwg> added, Set<zzwg> removed, RuleVisitorFactoryBase visitor);
}

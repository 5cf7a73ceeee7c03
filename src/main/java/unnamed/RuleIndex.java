/*
 * Collects a rule's added and removed calls from two lookup tables keyed by rule and handed in at
 * construction; the visitor argument is not used.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzwg;
import com.google.android.gms.internal.measurement.zzwk;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** For a macro's rules: the calls each rule adds and removes are looked up in the macro's tables. */
final class RuleIndex implements RuleCollector {
  /**
   * Both maps are kept by reference, so later changes to the caller's maps show up in lookups.
   */
  private final Map<zzwk, List<zzwg>> addedCalls;
  private final Map<zzwk, List<zzwg>> removedCalls;

  /** The call names are for debugging output, which this runtime does not keep. */
  RuleIndex(Map<zzwk, List<zzwg>> addedCalls, Map<zzwk, List<String>> addedCallNames,
      Map<zzwk, List<zzwg>> removedCalls, Map<zzwk, List<String>> removedCallNames) {
    // The two name maps are accepted but never stored.
    this.addedCalls = addedCalls;
    this.removedCalls = removedCalls;
  }

  @Override
  public void collect(zzwk rule, Set<zzwg> added, Set<zzwg> removed, RuleVisitorFactoryBase visitor) {
    List<zzwg> adds = addedCalls.get(rule);
    // A rule missing from a table adds nothing to the matching set.
    if (adds != null) added.addAll(adds);
    List<zzwg> removes = removedCalls.get(rule);
    if (removes != null) removed.addAll(removes);
  }
}

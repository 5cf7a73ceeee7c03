/*
 * Copies a rule's own added and removed call lists into the given sets and ignores the visitor
 * argument.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzwg;
import com.google.android.gms.internal.measurement.zzwk;

import java.util.Set;

/** For the container's own rules: a rule carries the tag calls it adds and removes. */
final class RuleFilter implements RuleCollector {
  @Override
  public void collect(zzwk rule, Set<zzwg> added, Set<zzwg> removed, RuleVisitorFactoryBase visitor) {
    // Because the targets are sets, a call added by several rules appears once.
    added.addAll(rule.addedCalls());
    removed.addAll(rule.removedCalls());
  }
}

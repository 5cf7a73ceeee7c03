/*
 * Holds a macro's parts as given, without copying or checking them: its rules, the calls and call
 * names each rule adds or removes, and a default call.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzwg;
import com.google.android.gms.internal.measurement.zzwk;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One macro of a container: its rules pick among the calls they add or remove; with none
 * picked the default call gives the macro's value.
 */
final class MacroDefinition {
  final Set<zzwk> rules;
  /**
   * All four maps are keyed by the same type as the elements of rules.
   */
  final Map<zzwk, List<zzwg>> addedCalls;
  final Map<zzwk, List<String>> addedCallNames;
  final Map<zzwk, List<zzwg>> removedCalls;
  final Map<zzwk, List<String>> removedCallNames;
  final zzwg defaultCall;

  MacroDefinition(Set<zzwk> rules, Map<zzwk, List<zzwg>> addedCalls, Map<zzwk, List<String>> addedCallNames,
      Map<zzwk, List<zzwg>> removedCalls, Map<zzwk, List<String>> removedCallNames, zzwg defaultCall) {
    this.rules = rules;
    this.addedCalls = addedCalls;
    this.addedCallNames = addedCallNames;
    this.removedCalls = removedCalls;
    this.removedCallNames = removedCallNames;
    this.defaultCall = defaultCall;
  }
}

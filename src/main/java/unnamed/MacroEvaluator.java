package unnamed;

import com.google.android.gms.internal.measurement.zzb;
import com.google.android.gms.internal.measurement.zzm;
import com.google.android.gms.internal.measurement.zzwe;
import com.google.android.gms.internal.measurement.zzwg;
import com.google.android.gms.internal.measurement.zzwk;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates rule sets, macros and function calls; the String set passed down holds the macro names
 * on the current path, for cycle detection.
 */
final class MacroEvaluator {
  /**
   * Shared failure sentinel compared by identity; callers pass it on unchanged instead of wrapping
   * it.
   */
  private static final EvalResult<zzm> NO_VALUE =
      new EvalResult<zzm>(ValueUtil.getDefaultValue(), true);

  private int evaluationDepth;
  private Map<String, MacroDefinition> macrosByName;
  private Map<String, MacroFunction> functionsById;
  private Map<String, MacroFunction> predicatesById;
  private Map<String, MacroFunction> tagsById;
  private ContainerHolder containerHolder;
  private CacheMap<zzwg, EvalResult<zzm>> macroCache;
  private CacheMap<String, CachedResult> evaluationCache;
  private Set<zzwk> ruleSet;
  private DataLayerWriter dataLayer;
  private volatile String currentMacroName;

  /** Runs the given container: its rules, macros and the implementations of its functions. */
  MacroEvaluator(ContainerHolder containerHolder, Set<zzwk> ruleSet, Map<String, MacroDefinition> macrosByName,
      Map<String, MacroFunction> functionsById, Map<String, MacroFunction> predicatesById,
      Map<String, MacroFunction> tagsById, DataLayerWriter dataLayer) {
    this.containerHolder = containerHolder;
    this.ruleSet = ruleSet;
    this.macrosByName = macrosByName;
    this.functionsById = functionsById;
    this.predicatesById = predicatesById;
    this.tagsById = tagsById;
    this.dataLayer = dataLayer;
    this.macroCache = new CacheMap<>(100);
    this.evaluationCache = new CacheMap<>(100);
  }

  /**
   * Holds the lock for the whole run; currentMacroName names the container only during the run.
   * Each enabled tag call gets its own empty macro stack.
   */
  public final synchronized void evaluateMacros(String mainCtrName) {
    setCurrentMacroName(mainCtrName);
    ResourceSource resourceSource = this.containerHolder.getRuntime().getResourceSource();
    Set<zzwk> ruleSet = this.ruleSet;
    RootVisitorFactoryBase rootVisitorFactory = resourceSource.getRootVisitorFactory();
    Iterator<zzwg> iterator = evaluateRuleSet(ruleSet, new HashSet<String>(), new RuleFilter(), rootVisitorFactory).value.iterator();
    while (iterator.hasNext()) {
      zzwg next = iterator.next();
      evaluateFunctionCall(this.functionsById, next, new HashSet(), resourceSource.getTagVisitorFactory());
    }
    setCurrentMacroName(null);
  }

  /**
   * Returns calls added by matching rules minus calls removed by them; the flag is true only if
   * every rule's outcome was cacheable.
   */
  private final EvalResult<Set<zzwg>> evaluateRuleSet(Set<zzwk> ruleSet, Set<String> macroStack, RuleCollector collector, RootVisitorFactoryBase rootVisitorFactory) {
    Set set = new HashSet();
    Set set2 = new HashSet();
    Iterator it = ruleSet.iterator();
    boolean z = true;
    while (it.hasNext()) {
      zzwk rule = (zzwk) it.next();
      RuleVisitorFactoryBase createRuleSetVisitor = rootVisitorFactory.createRuleSetVisitor();
      EvalResult<Boolean> ruleResult = null;
      // Stays true only while every predicate that did not decide the rule was cacheable.
      boolean z2 = true;
      // A rule applies when none of the first predicates and all of the second predicates hold.
      Iterator it3 = rule.zzrj().iterator();
      while (it3.hasNext()) {
        EvalResult<Boolean> predicateResult = evaluatePredicate((zzwg) it3.next(), macroStack, createRuleSetVisitor.createTagVisitor());
        if (predicateResult.value.booleanValue()) {
          ValueUtil.toValue(false);
          // One firing negative predicate decides the rule; only that predicate's cacheability
          // then counts.
          ruleResult = new EvalResult<Boolean>(false, predicateResult.flag);
          break;
        } else if (!z2 || !predicateResult.flag) {
          z2 = false;
        }
      }
      if (ruleResult == null) {
        Iterator it2 = rule.zzri().iterator();
        while (it2.hasNext()) {
          EvalResult<Boolean> predicateResult = evaluatePredicate((zzwg) it2.next(), macroStack, createRuleSetVisitor.createRuleVisitor());
          if (!predicateResult.value.booleanValue()) {
            ValueUtil.toValue(false);
            ruleResult = new EvalResult<Boolean>(false, predicateResult.flag);
            break;
          } else if (!z2 || !predicateResult.flag) {
            z2 = false;
          }
        }
      }
      if (ruleResult == null) {
        ValueUtil.toValue(true);
        ruleResult = new EvalResult<Boolean>(true, z2);
      }
      if (ruleResult.value.booleanValue()) {
        collector.collect(rule, set, set2, createRuleSetVisitor);
      }
      z = z && ruleResult.flag;
    }
    // Removals win over additions whatever the rule order, e.g. a call added by one rule and
    // removed by another is dropped.
    set.removeAll(set2);
    return new EvalResult(set, z);
  }

  private final EvalResult<Boolean> evaluatePredicate(zzwg store, Set<String> set, TagVisitorFactory tagVisitorFactory) {
    EvalResult<zzm> evaluateFunctionCall = evaluateFunctionCall(this.predicatesById, store, set, tagVisitorFactory);
    Boolean b = ValueUtil.valueToBoolean(evaluateFunctionCall.value);
    ValueUtil.toValue(b);
    return new EvalResult<Boolean>(b, evaluateFunctionCall.flag);
  }

  /**
   * Every return path decrements evaluationDepth to match this increment, which keeps the log
   * indentation right.
   */
  private final EvalResult<zzm> evaluateMacro(String macroName, Set<String> set, VisitorFactory visitorFactory) {
    this.evaluationDepth++;
    CachedResult cached = this.evaluationCache.get(macroName);
    if (cached != null) {
      // A cached hit still pushes its stored values, so the data layer gets the same pushes as a
      // fresh evaluation.
      pushValues(cached.pushValue, set);
      this.evaluationDepth--;
      return cached.result;
    }
    MacroDefinition macroDefinition = this.macrosByName.get(macroName);
    if (macroDefinition == null) {
      String buildIndentation = buildIndentation();
      StringBuilder stringBuilder = new StringBuilder(((String.valueOf(buildIndentation).length() + 15) + String.valueOf(macroName).length()));
      stringBuilder.append(buildIndentation);
      stringBuilder.append("Invalid macro: ");
      stringBuilder.append(macroName);
      Log2.error(stringBuilder.toString());
      this.evaluationDepth--;
      return NO_VALUE;
    }
    Set set2 = macroDefinition.rules;
    Map map = macroDefinition.addedCalls;
    Map map2 = macroDefinition.addedCallNames;
    Map map3 = macroDefinition.removedCalls;
    Map map4 = macroDefinition.removedCallNames;
    RootVisitorFactoryBase createMacroVisitor = visitorFactory.createMacroVisitor();
    EvalResult evaluateRuleSet = evaluateRuleSet(set2, set, new RuleIndex(map, map2, map3, map4), createMacroVisitor);
    zzwg macroCall;
    // No rule matched, so the macro's default call is used; it may be null.
    if (((Set) evaluateRuleSet.value).isEmpty()) {
      macroCall = macroDefinition.defaultCall;
    } else {
      if (((Set) evaluateRuleSet.value).size() > 1) {
        String buildIndentation2 = buildIndentation();
        StringBuilder stringBuilder2 = new StringBuilder((String.valueOf(buildIndentation2).length() + 37) + String.valueOf(macroName).length());
        stringBuilder2.append(buildIndentation2);
        stringBuilder2.append("Multiple macros active for macroName ");
        stringBuilder2.append(macroName);
        Log2.warning(stringBuilder2.toString());
      }
      // With several matches, whichever the set's iterator returns first is used.
      macroCall = (zzwg) ((Set) evaluateRuleSet.value).iterator().next();
    }
    if (macroCall == null) {
      this.evaluationDepth--;
      return NO_VALUE;
    }
    EvalResult<zzm> evaluateFunctionCall = evaluateFunctionCall(this.tagsById, macroCall, set, visitorFactory.createTagVisitor());
    boolean z = evaluateRuleSet.flag && evaluateFunctionCall.flag;
    EvalResult<zzm> result;
    // The identity check keeps the sentinel, so callers still see a failure.
    if (evaluateFunctionCall == NO_VALUE) {
      result = NO_VALUE;
    } else {
      result = new EvalResult<zzm>(evaluateFunctionCall.value, z);
    }
    zzm zzou = macroCall.zzou();
    if (result.flag) {
      this.evaluationCache.put(macroName, new CachedResult(result, zzou));
    }
    // Values are pushed only after the call has been evaluated.
    pushValues(zzou, set);
    this.evaluationDepth--;
    return result;
  }

  /**
   * Accepts a map, or a list whose map entries are pushed in order; any other shape is logged and
   * skipped.
   */
  private final void pushValues(zzm zzm, Set<String> set) {
    if (zzm != null) {
      EvalResult<zzm> expandValue = expandValue(zzm, set, new ListVisitor());
      if (expandValue != NO_VALUE) {
        Object c = ValueUtil.valueToObject(expandValue.value);
        if (c instanceof Map) {
          this.dataLayer.push((Map) c);
        } else if (c instanceof List) {
          Iterator it2 = ((List) c).iterator();
          while (it2.hasNext()) {
            Object next = it2.next();
            if (next instanceof Map) {
              this.dataLayer.push((Map) next);
            } else {
              Log2.warning("pushAfterEvaluate: value not a Map");
            }
          }
        } else {
          Log2.warning("pushAfterEvaluate: value not a Map or List");
        }
      }
    }
  }

  /**
   * When zzqh is false the input is returned unchanged and cacheable; expanded types 2, 3 and 7
   * are always flagged non-cacheable.
   */
  private final EvalResult<zzm> expandValue(zzm zzm, Set<String> set, ValueVisitor valueVisitor) {
    if (!zzm.zzqh) {
      return new EvalResult<zzm>(zzm, true);
    }
    int i = zzm.type;
    zzm zzm2;
    switch (i) {
      case 2:
        zzm2 = zzwe.zzk(zzm);
        zzm2.zzpy = new zzm[zzm.zzpy.length];
        for (i = 0; i < zzm.zzpy.length; i++) {
          // One element returning the sentinel aborts the whole expansion.
          EvalResult<zzm> expandValue = expandValue(zzm.zzpy[i], set, valueVisitor.createSubVisitor());
          if (expandValue == NO_VALUE) {
            return NO_VALUE;
          }
          zzm2.zzpy[i] = expandValue.value;
        }
        return new EvalResult<zzm>(zzm2, false);
      case 3:
        zzm2 = zzwe.zzk(zzm);
        // zzpz and zzqa are parallel arrays and are expanded pair by pair, so their lengths must
        // match.
        if (zzm.zzpz.length != zzm.zzqa.length) {
          Log2.error("Invalid serving value: " + zzm.toString());
          return NO_VALUE;
        }
        zzm2.zzpz = new zzm[zzm.zzpz.length];
        zzm2.zzqa = new zzm[zzm.zzpz.length];
        i = 0;
        while (i < zzm.zzpz.length) {
          EvalResult<zzm> expandValue2 = expandValue(zzm.zzpz[i], set, valueVisitor.createServingVisitor());
          EvalResult<zzm> expandValue3 = expandValue(zzm.zzqa[i], set, valueVisitor.createKeyVisitor());
          if (expandValue2 == NO_VALUE || expandValue3 == NO_VALUE) {
            return NO_VALUE;
          }
          zzm2.zzpz[i] = expandValue2.value;
          zzm2.zzqa[i] = expandValue3.value;
          i++;
        }
        return new EvalResult<zzm>(zzm2, false);
      case 4:
        // A name already on the current path means a cycle, e.g. A references B, which references
        // A.
        if (set.contains(zzm.zzqb)) {
          String str = zzm.zzqb;
          String set2 = set.toString();
          StringBuilder cycleMessage = new StringBuilder(((String.valueOf(str).length() + 79) + String.valueOf(set2).length()));
          cycleMessage.append("Macro cycle detected.  Current macro reference: ");
          cycleMessage.append(str);
          cycleMessage.append(".  Previous macro references: ");
          cycleMessage.append(set2);
          cycleMessage.append(".");
          Log2.error(cycleMessage.toString());
          return NO_VALUE;
        }
        set.add(zzm.zzqb);
        EvalResult<zzm> macroResult = MacroResolver.resolve(evaluateMacro(zzm.zzqb, set, valueVisitor.createMacroRefVisitor()), zzm.zzqg);
        // Removed after evaluation so sibling references to the same macro are not reported as
        // cycles.
        set.remove(zzm.zzqb);
        return macroResult;
      case 7:
        zzm2 = zzwe.zzk(zzm);
        zzm2.zzqf = new zzm[zzm.zzqf.length];
        for (i = 0; i < zzm.zzqf.length; i++) {
          EvalResult<zzm> expandValue4 = expandValue(zzm.zzqf[i], set, valueVisitor.createListItemVisitor());
          if (expandValue4 == NO_VALUE) {
            return NO_VALUE;
          }
          zzm2.zzqf[i] = expandValue4.value;
        }
        return new EvalResult<zzm>(zzm2, false);
      default:
        i = zzm.type;
        StringBuilder stringBuilder = new StringBuilder(25);
        stringBuilder.append("Unknown type: ");
        stringBuilder.append(i);
        Log2.error(stringBuilder.toString());
        return NO_VALUE;
    }
  }

  /**
   * Finds the implementation by the zzqc of the FUNCTION property; a missing property or
   * implementation yields the sentinel.
   */
  private final EvalResult<zzm> evaluateFunctionCall(Map<String, MacroFunction> map, zzwg zzwg, Set<String> set, TagVisitorFactory tagVisitorFactory) {
    zzm zzm = (zzm)zzwg.zzrg().get(zzb.FUNCTION.toString());
    if (zzm == null)
    {
      Log2.error("No function id in properties");
      return NO_VALUE;
    }
    String str = zzm.zzqc;
    MacroFunction macroFunction = (MacroFunction)map.get(str);
    if (macroFunction == null)
    {
      Log2.error(String.valueOf(str).concat(" has no backing implementation."));
      return NO_VALUE;
    }
    EvalResult<zzm> evalResult = macroCache.get(zzwg);
    if (evalResult != null) {
      return evalResult;
    }
    Map map2 = new HashMap();
    boolean cacheResult = true;
    for (Map.Entry <String, zzm> entry : zzwg.zzrg().entrySet()) {
      // Each property gets a new block visitor; one failing property fails the whole call.
      BlockVisitorFactory blockVisitorFactory = tagVisitorFactory.createLevelThreeVisitor();
      zzm = entry.getValue();
      entry.getKey();
      evalResult = expandValue(zzm, set, blockVisitorFactory.createLevelFourVisitor());
      if (evalResult == NO_VALUE) {
        return NO_VALUE;
      }
      if (evalResult.flag) {
        zzwg.zza(entry.getKey(), evalResult.value);
      } else {
        // One non-cacheable property makes the whole call non-cacheable.
        cacheResult = false;
      }
      map2.put(entry.getKey(), evalResult.value);
    }
    // Extra keys are allowed; only a missing required key fails the call.
    if (!map2.keySet().containsAll(macroFunction.requiredKeys)) {
      String valueOf = String.valueOf(macroFunction.requiredKeys);
      String valueOf2 = String.valueOf(map2.keySet());
      Log2.error(new StringBuilder((((String.valueOf(str).length() + 43) + String.valueOf(valueOf).length())
              + String.valueOf(valueOf2).length())).append("Incorrect keys for function ").append(str).append(" required ").append(valueOf).append(" had ").append(valueOf2).toString()
      );
      return NO_VALUE;
    }
    boolean cacheable = cacheResult && macroFunction.isCacheable();
    EvalResult<zzm> result = new EvalResult<zzm>(macroFunction.evaluate(Collections.unmodifiableMap(map2)), cacheable);
    if (cacheable) {
      macroCache.put(zzwg, result);
    }
    return result;
  }

  private final synchronized void setCurrentMacroName(String str) {
    this.currentMacroName = str;
  }

  /**
   * Depth 1 or less gives no prefix; depth 4 gives "4  : ", which is the depth, depth minus 2
   * spaces, then ": ".
   */
  private final String buildIndentation() {
    if (this.evaluationDepth <= 1) {
      return "";
    }
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(Integer.toString(this.evaluationDepth));
    for (int i = 2; i < this.evaluationDepth; i++) {
      stringBuilder.append(' ');
    }
    stringBuilder.append(": ");
    return stringBuilder.toString();
  }
}

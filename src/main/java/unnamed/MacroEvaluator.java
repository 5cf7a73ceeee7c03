/*
 * Evaluates a container's rules, macros and functions, and fires the tags that its rules select.
 * evaluateMacros runs the top rule set, and each tag call that survives goes through
 * evaluateFunctionCall. Call properties are expanded recursively by expandValue, which resolves
 * macro references through evaluateMacro; that method applies the macro's own rule set to pick one
 * call. Results flagged cacheable are kept in two caches, one keyed by call object and one by
 * macro name. The macroStack set carries the chain of macro names being expanded so that cycles
 * are detected. NO_VALUE is compared by identity throughout to signal failure.
 */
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

final class MacroEvaluator {
  /**
   * A single shared failure marker; callers detect failure with ==, so failures must return this
   * exact instance.
   */
  private static final EvalResult<zzm> NO_VALUE =
      new EvalResult<zzm>(ValueUtil.getDefaultValue(), true);

  /**
   * Nesting depth of evaluateMacro calls. It is incremented on entry and decremented on every
   * return path, and buildIndentation uses it.
   */
  private int evaluationDepth;
  private Map<String, MacroDefinition> macrosByName;
  private Map<String, MacroFunction> tagsById;
  private Map<String, MacroFunction> predicatesById;
  private Map<String, MacroFunction> macroFunctionsById;
  private ContainerHolder containerHolder;
  /**
   * Keyed by the call object itself, so only the same call instance hits.
   */
  private CacheMap<zzwg, EvalResult<zzm>> functionCallCache;
  /**
   * Keyed by macro name and storing the pushed value with the result, so a cache hit can repeat
   * the macro's data-layer push.
   */
  private CacheMap<String, CachedResult> macroResultCache;
  private Set<zzwk> ruleSet;
  private DataLayerWriter dataLayer;
  private volatile String currentMacroName;

  /** Runs the given container: its rules, macros and the implementations of its functions. */
  MacroEvaluator(ContainerHolder containerHolder, Set<zzwk> ruleSet, Map<String, MacroDefinition> macrosByName,
      Map<String, MacroFunction> tagsById, Map<String, MacroFunction> predicatesById,
      Map<String, MacroFunction> macroFunctionsById, DataLayerWriter dataLayer) {
    this.containerHolder = containerHolder;
    this.ruleSet = ruleSet;
    this.macrosByName = macrosByName;
    this.tagsById = tagsById;
    this.predicatesById = predicatesById;
    this.macroFunctionsById = macroFunctionsById;
    this.dataLayer = dataLayer;
    this.functionCallCache = new CacheMap<>(100);
    this.macroResultCache = new CacheMap<>(100);
  }

  public final synchronized void evaluateMacros(String mainCtrName) {
    setCurrentMacroName(mainCtrName);
    ResourceSource resourceSource = this.containerHolder.getRuntime().getResourceSource();
    RootVisitorFactoryBase rootVisitorFactory = resourceSource.getRootVisitorFactory();
    // Only calls in the rule set's added set that are absent from its removed set come back here,
    // and each is run as a tag with its own empty macro stack.
    Iterator<zzwg> iterator = evaluateRuleSet(this.ruleSet, new HashSet<String>(), new RuleFilter(), rootVisitorFactory).value.iterator();
    while (iterator.hasNext()) {
      zzwg next = iterator.next();
      evaluateFunctionCall(this.tagsById, next, new HashSet<String>(), resourceSource.getTagVisitorFactory());
    }
    setCurrentMacroName(null);
  }

  /**
   * Returns calls added by matching rules minus calls removed by them; cacheable is true only if
   * every rule's outcome was cacheable.
   */
  private final EvalResult<Set<zzwg>> evaluateRuleSet(Set<zzwk> ruleSet, Set<String> macroStack, RuleCollector collector, RootVisitorFactoryBase rootVisitorFactory) {
    Set<zzwg> addedCalls = new HashSet<>();
    Set<zzwg> removedCalls = new HashSet<>();
    Iterator<zzwk> ruleIterator = ruleSet.iterator();
    boolean allCacheable = true;
    while (ruleIterator.hasNext()) {
      zzwk rule = ruleIterator.next();
      // Each rule gets a fresh rule visitor factory, which supplies the predicate visitors and is
      // passed on to the collector.
      RuleVisitorFactoryBase ruleVisitorFactory = rootVisitorFactory.createRuleSetVisitor();
      EvalResult<Boolean> ruleResult = null;
      boolean predicatesCacheable = true;
      // A rule applies when none of the first predicates and all of the second predicates hold.
      Iterator<zzwg> negativeIterator = rule.zzrj().iterator();
      while (negativeIterator.hasNext()) {
        EvalResult<Boolean> predicateResult = evaluatePredicate(negativeIterator.next(), macroStack, ruleVisitorFactory.createNegativePredicateVisitor());
        // Evaluation stops at the first decisive predicate, so later predicates in the rule are
        // never run; this also skips any pushes their macros would make.
        if (predicateResult.value.booleanValue()) {
          ValueUtil.toValue(false);
          ruleResult = new EvalResult<Boolean>(false, predicateResult.cacheable);
          break;
        } else if (!predicatesCacheable || !predicateResult.cacheable) {
          predicatesCacheable = false;
        }
      }
      if (ruleResult == null) {
        Iterator<zzwg> positiveIterator = rule.zzri().iterator();
        while (positiveIterator.hasNext()) {
          EvalResult<Boolean> predicateResult = evaluatePredicate(positiveIterator.next(), macroStack, ruleVisitorFactory.createPositivePredicateVisitor());
          if (!predicateResult.value.booleanValue()) {
            ValueUtil.toValue(false);
            ruleResult = new EvalResult<Boolean>(false, predicateResult.cacheable);
            break;
          } else if (!predicatesCacheable || !predicateResult.cacheable) {
            predicatesCacheable = false;
          }
        }
      }
      if (ruleResult == null) {
        ValueUtil.toValue(true);
        ruleResult = new EvalResult<Boolean>(true, predicatesCacheable);
      }
      // Only matching rules reach the collector. RuleFilter is used at the top level and RuleIndex
      // for a macro's rules.
      if (ruleResult.value.booleanValue()) {
        collector.collect(rule, addedCalls, removedCalls, ruleVisitorFactory);
      }
      allCacheable = allCacheable && ruleResult.cacheable;
    }
    // Removal happens after all rules have been seen, so rule order does not matter. For example,
    // if rule 1 adds {a, b} and rule 2 removes {b}, the result is {a}.
    addedCalls.removeAll(removedCalls);
    return new EvalResult<Set<zzwg>>(addedCalls, allCacheable);
  }

  /**
   * A predicate is an ordinary function call looked up in predicatesById, and its value is
   * converted with ValueUtil.valueToBoolean.
   */
  private final EvalResult<Boolean> evaluatePredicate(zzwg predicate, Set<String> macroStack, TagVisitorFactory tagVisitorFactory) {
    EvalResult<zzm> callResult = evaluateFunctionCall(this.predicatesById, predicate, macroStack, tagVisitorFactory);
    Boolean holds = ValueUtil.valueToBoolean(callResult.value);
    ValueUtil.toValue(holds);
    return new EvalResult<Boolean>(holds, callResult.cacheable);
  }

  private final EvalResult<zzm> evaluateMacro(String macroName, Set<String> macroStack, VisitorFactory visitorFactory) {
    this.evaluationDepth++;
    CachedResult cached = this.macroResultCache.get(macroName);
    // A cache hit still pushes the stored value to the data layer, so the push happens every time
    // the macro is evaluated.
    if (cached != null) {
      pushValues(cached.pushValue, macroStack);
      this.evaluationDepth--;
      return cached.result;
    }
    MacroDefinition macroDefinition = this.macrosByName.get(macroName);
    if (macroDefinition == null) {
      String indentation = buildIndentation();
      StringBuilder message = new StringBuilder(((String.valueOf(indentation).length() + 15) + String.valueOf(macroName).length()));
      message.append(indentation);
      message.append("Invalid macro: ");
      message.append(macroName);
      TagManagerLog.error(message.toString());
      this.evaluationDepth--;
      return NO_VALUE;
    }
    RootVisitorFactoryBase macroVisitorFactory = visitorFactory.createMacroVisitor();
    EvalResult<Set<zzwg>> ruleSetResult = evaluateRuleSet(macroDefinition.rules, macroStack,
        new RuleIndex(macroDefinition.addedCalls, macroDefinition.addedCallNames, macroDefinition.removedCalls, macroDefinition.removedCallNames),
        macroVisitorFactory);
    zzwg macroCall;
    // When no rule selects a call, the macro falls back to its defaultCall; if that is null, the
    // method returns NO_VALUE further down.
    if (ruleSetResult.value.isEmpty()) {
      macroCall = macroDefinition.defaultCall;
    } else {
      if (ruleSetResult.value.size() > 1) {
        String indentation = buildIndentation();
        StringBuilder message = new StringBuilder((String.valueOf(indentation).length() + 37) + String.valueOf(macroName).length());
        message.append(indentation);
        message.append("Multiple macros active for macroName ");
        message.append(macroName);
        TagManagerLog.warning(message.toString());
      }
      // With several calls active, the one taken depends on HashSet iteration order.
      macroCall = ruleSetResult.value.iterator().next();
    }
    if (macroCall == null) {
      this.evaluationDepth--;
      return NO_VALUE;
    }
    EvalResult<zzm> callResult = evaluateFunctionCall(this.macroFunctionsById, macroCall, macroStack, visitorFactory.createTagVisitor());
    boolean cacheable = ruleSetResult.cacheable && callResult.cacheable;
    EvalResult<zzm> result;
    // Returning the NO_VALUE instance itself, instead of wrapping its value, keeps the identity
    // checks in expandValue working.
    if (callResult == NO_VALUE) {
      result = NO_VALUE;
    } else {
      result = new EvalResult<zzm>(callResult.value, cacheable);
    }
    zzm pushValue = macroCall.zzou();
    // The result is cached only when both the macro's rule outcome and its call were cacheable.
    if (result.cacheable) {
      this.macroResultCache.put(macroName, new CachedResult(result, pushValue));
    }
    pushValues(pushValue, macroStack);
    this.evaluationDepth--;
    return result;
  }

  /**
   * Expands the value with a new DefaultValueVisitor. A Map is pushed once, and a List pushes each
   * Map element and warns on the others. Nothing is pushed when the expansion fails.
   */
  private final void pushValues(zzm value, Set<String> macroStack) {
    if (value != null) {
      EvalResult<zzm> expanded = expandValue(value, macroStack, new DefaultValueVisitor());
      if (expanded != NO_VALUE) {
        Object object = ValueUtil.valueToObject(expanded.value);
        if (object instanceof Map) {
          this.dataLayer.push((Map) object);
        } else if (object instanceof List) {
          Iterator it = ((List) object).iterator();
          while (it.hasNext()) {
            Object next = it.next();
            if (next instanceof Map) {
              this.dataLayer.push((Map) next);
            } else {
              TagManagerLog.warning("pushAfterEvaluate: value not a Map");
            }
          }
        } else {
          TagManagerLog.warning("pushAfterEvaluate: value not a Map or List");
        }
      }
    }
  }

  /**
   * When zzqh is false the input is returned unchanged and cacheable; expanded lists, maps and
   * templates are always flagged non-cacheable.
   */
  private final EvalResult<zzm> expandValue(zzm value, Set<String> macroStack, ValueVisitor valueVisitor) {
    if (!value.zzqh) {
      return new EvalResult<zzm>(value, true);
    }
    int i = value.type;
    zzm copy;
    switch (i) {
      case zzm.LIST:
        copy = zzwe.zzk(value);
        // Each element is expanded into a new array of the same length; one failing element makes
        // the whole list NO_VALUE.
        copy.zzpy = new zzm[value.zzpy.length];
        for (i = 0; i < value.zzpy.length; i++) {
          EvalResult<zzm> expandedItem = expandValue(value.zzpy[i], macroStack, valueVisitor.createListElementVisitor());
          if (expandedItem == NO_VALUE) {
            return NO_VALUE;
          }
          copy.zzpy[i] = expandedItem.value;
        }
        return new EvalResult<zzm>(copy, false);
      case zzm.MAP:
        copy = zzwe.zzk(value);
        // Keys and values are paired by index, so 3 keys with 2 values are rejected before any
        // expansion.
        if (value.zzpz.length != value.zzqa.length) {
          TagManagerLog.error("Invalid serving value: " + value.toString());
          return NO_VALUE;
        }
        copy.zzpz = new zzm[value.zzpz.length];
        copy.zzqa = new zzm[value.zzpz.length];
        i = 0;
        while (i < value.zzpz.length) {
          EvalResult<zzm> expandedKey = expandValue(value.zzpz[i], macroStack, valueVisitor.createMapKeyVisitor());
          EvalResult<zzm> expandedValue = expandValue(value.zzqa[i], macroStack, valueVisitor.createMapValueVisitor());
          if (expandedKey == NO_VALUE || expandedValue == NO_VALUE) {
            return NO_VALUE;
          }
          copy.zzpz[i] = expandedKey.value;
          copy.zzqa[i] = expandedValue.value;
          i++;
        }
        return new EvalResult<zzm>(copy, false);
      case zzm.MACRO_REFERENCE:
        // macroStack holds the names currently being expanded. For example, if A references B and
        // B references A, the inner A is found in {A, B} and expansion fails.
        if (macroStack.contains(value.zzqb)) {
          String macroName = value.zzqb;
          String previous = macroStack.toString();
          StringBuilder cycleMessage = new StringBuilder(((String.valueOf(macroName).length() + 79) + String.valueOf(previous).length()));
          cycleMessage.append("Macro cycle detected.  Current macro reference: ");
          cycleMessage.append(macroName);
          cycleMessage.append(".  Previous macro references: ");
          cycleMessage.append(previous);
          cycleMessage.append(".");
          TagManagerLog.error(cycleMessage.toString());
          return NO_VALUE;
        }
        // The name is added only for the nested evaluation and removed afterwards, so sibling
        // references to the same macro are not treated as cycles.
        macroStack.add(value.zzqb);
        EvalResult<zzm> macroResult = MacroResolver.resolve(evaluateMacro(value.zzqb, macroStack, valueVisitor.createMacroRefVisitor()), value.zzqg);
        macroStack.remove(value.zzqb);
        return macroResult;
      case zzm.TEMPLATE:
        copy = zzwe.zzk(value);
        copy.zzqf = new zzm[value.zzqf.length];
        for (i = 0; i < value.zzqf.length; i++) {
          EvalResult<zzm> expandedPart = expandValue(value.zzqf[i], macroStack, valueVisitor.createTemplatePartVisitor());
          if (expandedPart == NO_VALUE) {
            return NO_VALUE;
          }
          copy.zzqf[i] = expandedPart.value;
        }
        return new EvalResult<zzm>(copy, false);
      default:
        i = value.type;
        StringBuilder message = new StringBuilder(25);
        message.append("Unknown type: ");
        message.append(i);
        TagManagerLog.error(message.toString());
        return NO_VALUE;
    }
  }

  private final EvalResult<zzm> evaluateFunctionCall(Map<String, MacroFunction> functions, zzwg call, Set<String> macroStack, TagVisitorFactory tagVisitorFactory) {
    // The function id is the zzqc string of the property stored under zzb.FUNCTION's key; that
    // property is itself expanded below and passed to the function like any other property.
    zzm property = call.zzrg().get(zzb.FUNCTION.toString());
    if (property == null)
    {
      TagManagerLog.error("No function id in properties");
      return NO_VALUE;
    }
    String functionId = property.zzqc;
    MacroFunction macroFunction = functions.get(functionId);
    if (macroFunction == null)
    {
      TagManagerLog.error(String.valueOf(functionId).concat(" has no backing implementation."));
      return NO_VALUE;
    }
    // The cache is checked only after the function is known to exist, so a missing implementation
    // is logged even for a call seen before.
    EvalResult<zzm> evalResult = functionCallCache.get(call);
    if (evalResult != null) {
      return evalResult;
    }
    Map<String, zzm> parameters = new HashMap<>();
    boolean cacheResult = true;
    // Every property gets its own block visitor. The first property that fails aborts the call
    // without running the function.
    for (Map.Entry <String, zzm> entry : call.zzrg().entrySet()) {
      BlockVisitorFactory blockVisitorFactory = tagVisitorFactory.createBlockVisitor();
      property = entry.getValue();
      entry.getKey();
      evalResult = expandValue(property, macroStack, blockVisitorFactory.createValueVisitor());
      if (evalResult == NO_VALUE) {
        return NO_VALUE;
      }
      if (evalResult.cacheable) {
        call.zza(entry.getKey(), evalResult.value);
      } else {
        cacheResult = false;
      }
      parameters.put(entry.getKey(), evalResult.value);
    }
    // For example, a function that requires {function, arg0}, called with only {function}, logs
    // its required and actual keys and returns NO_VALUE.
    if (!parameters.keySet().containsAll(macroFunction.requiredKeys)) {
      String required = String.valueOf(macroFunction.requiredKeys);
      String had = String.valueOf(parameters.keySet());
      TagManagerLog.error(new StringBuilder((((String.valueOf(functionId).length() + 43) + String.valueOf(required).length())
              + String.valueOf(had).length())).append("Incorrect keys for function ").append(functionId).append(" required ").append(required).append(" had ").append(had).toString()
      );
      return NO_VALUE;
    }
    // A result is cached only if every expanded property was cacheable and the function itself
    // reports isCacheable.
    boolean cacheable = cacheResult && macroFunction.isCacheable();
    EvalResult<zzm> result = new EvalResult<zzm>(macroFunction.evaluate(Collections.unmodifiableMap(parameters)), cacheable);
    if (cacheable) {
      functionCallCache.put(call, result);
    }
    return result;
  }

  private final synchronized void setCurrentMacroName(String name) {
    this.currentMacroName = name;
  }

  /**
   * Builds the log prefix for nested macros. Depth 1 or less gives "", and depth 3 gives "3", one
   * space and ": ", which is "3 : ".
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

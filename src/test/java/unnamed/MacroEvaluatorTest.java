/*
 * Drives MacroEvaluator over hand-built rules and macros and checks which tag calls run and what
 * reaches the data layer. The helpers build values and calls. The constructor registers three
 * functions by name: "record" as a tag, "equals" as a predicate and "constant" for macros. run
 * hands the shared registries and dataLayer to a fresh evaluator. A rule fires its tag only when
 * its predicate, which reads the "event" macro, comes out as the rule requires.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.internal.measurement.zzb;
import com.google.android.gms.internal.measurement.zzm;
import com.google.android.gms.internal.measurement.zzwg;
import com.google.android.gms.internal.measurement.zzwk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A container run: rules pick tag calls, macros expand into their properties and push to the data layer. */
@RunWith(RobolectricTestRunner.class)
public class MacroEvaluatorTest {
    /**
     * One parameter map per run of the "record" tag, in order; tests read the expanded properties
     * from here.
     */
    private final List<Map<String, zzm>> tagRuns = new ArrayList<>();
    private final Map<String, MacroFunction> tags = new HashMap<>();
    private final Map<String, MacroFunction> predicates = new HashMap<>();
    private final Map<String, MacroFunction> macroFunctions = new HashMap<>();
    private final Map<String, MacroDefinition> macros = new HashMap<>();
    private final DataLayerWriter dataLayer = new DataLayerWriter();

    private static zzm string(String s) {
        return ValueUtil.toValue(s);
    }

    /**
     * A MACRO_REFERENCE value naming a macro. The evaluator replaces it with that macro's result,
     * as the first test shows with "page" becoming "home".
     */
    private static zzm reference(String macro) {
        zzm value = new zzm();
        value.type = zzm.MACRO_REFERENCE;
        value.zzqh = true;
        value.zzqb = macro;
        return value;
    }

    private static zzwg call(String function, Map<String, zzm> properties, zzm push) {
        // Copied first, so the caller's map is left without the function entry.
        Map<String, zzm> all = new HashMap<>(properties);
        zzm id = new zzm();
        id.type = zzm.FUNCTION_ID;
        id.zzqc = function;
        all.put(zzb.FUNCTION.toString(), id);
        return new zzwg(all, push);
    }

    private static <T> Set<T> set(T... items) {
        Set<T> set = new HashSet<>();
        Collections.addAll(set, items);
        return set;
    }

    public MacroEvaluatorTest() {
        // Not cacheable, so every matching rule records a run. "label" is its required key, and a
        // call without it fails, as the last test checks.
        tags.put("record", new MacroFunction(set("label")) {
            @Override public boolean isCacheable() { return false; }
            @Override public zzm evaluate(Map<String, zzm> parameters) {
                tagRuns.add(parameters);
                return ValueUtil.getDefaultValue();
            }
        });
        predicates.put("equals", new MacroFunction(set("arg0", "arg1")) {
            @Override public boolean isCacheable() { return true; }
            @Override public zzm evaluate(Map<String, zzm> parameters) {
                // Compares the zzqc strings of both arguments; after expansion, arg0 holds the
                // "event" macro's string.
                return ValueUtil.toValue(parameters.get("arg0").zzqc.equals(parameters.get("arg1").zzqc));
            }
        });
        macroFunctions.put("constant", new MacroFunction(set("value")) {
            @Override public boolean isCacheable() { return true; }
            @Override public zzm evaluate(Map<String, zzm> parameters) {
                return parameters.get("value");
            }
        });
    }

    private void defineConstantMacro(String name, zzm value) {
        defineConstantMacro(name, value, null);
    }

    /**
     * A macro with no rules of its own, whose default call is "constant" returning value. When
     * push is not null, it travels with that call to the data layer.
     */
    private void defineConstantMacro(String name, zzm value, zzm push) {
        Map<String, zzm> properties = new HashMap<>();
        properties.put("value", value);
        macros.put(name, new MacroDefinition(new HashSet<zzwk>(), new HashMap<zzwk, List<zzwg>>(),
                new HashMap<zzwk, List<String>>(), new HashMap<zzwk, List<zzwg>>(),
                new HashMap<zzwk, List<String>>(), call("constant", properties, push)));
    }

    private zzwk eventRule(String event, zzwg tag, boolean negate) {
        Map<String, zzm> args = new HashMap<>();
        args.put("arg0", reference("event"));
        args.put("arg1", string(event));
        zzwg predicate = call("equals", args, null);
        Set<zzwg> none = new HashSet<>();
        // The predicate goes in the first set for a plain rule and in the second for a negated
        // one, which blocks the tag when the predicate holds.
        return negate ? new zzwk(none, set(predicate), set(tag), none)
                : new zzwk(set(predicate), none, set(tag), none);
    }

    private void run(Set<zzwk> rules) {
        // A fresh evaluator each time, but macros, functions and dataLayer are the test's fields,
        // so a second run sees what the first left behind.
        new MacroEvaluator(new ContainerHolder(), rules, macros, tags, predicates, macroFunctions, dataLayer)
                .evaluateMacros("container");
    }

    @Test
    public void matchingRuleRunsItsTagWithExpandedPropertiesAndPushes() {
        defineConstantMacro("event", string("open"));
        zzm push = new zzm();
        push.type = zzm.MAP;
        // Index 0 of zzpz pairs with index 0 of zzqa, which the last assert reads back as "seen"
        // mapped to "yes".
        push.zzpz = new zzm[] {string("seen")};
        push.zzqa = new zzm[] {string("yes")};
        defineConstantMacro("page", string("home"), push);
        Map<String, zzm> label = new HashMap<>();
        label.put("label", reference("page"));
        zzwg tag = call("record", label, null);

        run(set(eventRule("open", tag, false)));

        assertEquals(1, tagRuns.size());
        assertEquals("home", tagRuns.get(0).get("label").zzqc);
        assertEquals("yes", dataLayer.state.get("seen"));
    }

    @Test
    public void negativePredicateOrFailedPredicateBlocksTheTag() {
        defineConstantMacro("event", string("open"));
        Map<String, zzm> label = new HashMap<>();
        label.put("label", string("x"));
        // The negated rule matches "open" and is blocked; the plain rule wants "close" while the
        // event is "open".
        run(set(eventRule("open", call("record", label, null), true),
                eventRule("close", call("record", label, null), false)));
        assertTrue(tagRuns.isEmpty());
    }

    @Test
    public void macroCycleAndMissingRequiredKeyFailTheCall() {
        // "event" refers to itself: the predicate fails, so the rule does not apply.
        Map<String, zzm> self = new HashMap<>();
        self.put("value", reference("event"));
        macros.put("event", new MacroDefinition(new HashSet<zzwk>(), new HashMap<zzwk, List<zzwg>>(),
                new HashMap<zzwk, List<String>>(), new HashMap<zzwk, List<zzwg>>(),
                new HashMap<zzwk, List<String>>(), call("constant", self, null)));
        Map<String, zzm> label = new HashMap<>();
        label.put("label", string("x"));
        run(set(eventRule("open", call("record", label, null), false)));
        assertTrue(tagRuns.isEmpty());

        // Clearing removes the self-referring macro before "event" is defined again, so only the
        // missing "label" can stop this tag.
        macros.clear();
        defineConstantMacro("event", string("open"));
        run(set(eventRule("open", call("record", new HashMap<String, zzm>(), null), false)));
        assertTrue(tagRuns.isEmpty());
    }
}

/*
 * Per-rule factory: MacroEvaluator takes the two predicate factories from it, and the rule
 * collector receives the same instance.
 */
package unnamed;

interface RuleVisitorFactoryBase {
  TagVisitorFactory createNegativePredicateVisitor();

  TagVisitorFactory createPositivePredicateVisitor();

  ValueVisitorBase createConditionVisitor();

  ValueVisitorBase createArgVisitor();

  ValueVisitorBase createAddVisitor();

  ValueVisitorBase createRemoveVisitor();
}

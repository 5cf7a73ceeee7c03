package unnamed;

interface RuleVisitorFactoryBase {
  TagVisitorFactory createTagVisitor();

  TagVisitorFactory createRuleVisitor();

  ValueVisitorBase createConditionVisitor();

  ValueVisitorBase createArgVisitor();

  ValueVisitorBase createAddVisitor();

  ValueVisitorBase createRemoveVisitor();
}

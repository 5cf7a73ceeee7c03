package unnamed;

interface RootVisitorFactory2 {
  RuleVisitorFactoryBase createRuleSetVisitor();
}

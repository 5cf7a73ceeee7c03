package unnamed;

/**
 * Each rule-set evaluation gets a new RuleVisitorFactory.
 */
final class RootVisitorFactory implements RootVisitorFactory2 {
  @Override
  public final RuleVisitorFactoryBase createRuleSetVisitor() {
    return new RuleVisitorFactory();
  }
}

/*
 * Root factory that returns a new RuleVisitorFactory for every rule evaluated.
 */
package unnamed;

final class RootVisitorFactory implements RootVisitorFactoryBase {
  @Override
  public final RuleVisitorFactoryBase createRuleSetVisitor() {
    return new RuleVisitorFactory();
  }
}

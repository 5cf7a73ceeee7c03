/*
 * Creates the visitor that a container run uses for its rule sets.
 */
package unnamed;

interface RootVisitorFactoryBase {
  RuleVisitorFactoryBase createRuleSetVisitor();
}

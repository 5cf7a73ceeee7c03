/*
 * Default VisitorFactory, which hands out new RootVisitorFactory and DefaultTagVisitorFactory
 * instances on every call.
 */
package unnamed;

final class DefaultVisitorFactory implements VisitorFactory {
  @Override
  public final RootVisitorFactoryBase createMacroVisitor() {
    return new RootVisitorFactory();
  }

  @Override
  public final TagVisitorFactory createTagVisitor() {
    return new DefaultTagVisitorFactory();
  }
}

/*
 * Holds no state, so each child costs one allocation: the chain of visitors grows with the nesting
 * depth of the value, one new object for each nested level, until a macro reference passes to a
 * fresh DefaultVisitorFactory.
 */
package unnamed;

/**
 * Every child visitor is a new DefaultValueVisitor, so nested values keep the same visitor kind,
 * while macro references switch to DefaultVisitorFactory.
 */
final class DefaultValueVisitor implements ValueVisitor {

  @Override
  public final ValueVisitor createListElementVisitor() {
    return new DefaultValueVisitor();
  }

  @Override
  public final ValueVisitor createMapKeyVisitor() {
    return new DefaultValueVisitor();
  }

  @Override
  public final ValueVisitor createMapValueVisitor() {
    return new DefaultValueVisitor();
  }

  @Override
  public final ValueVisitor createTemplatePartVisitor() {
    return new DefaultValueVisitor();
  }

  @Override
  public final VisitorFactory createMacroRefVisitor() {
    return new DefaultVisitorFactory();
  }
}

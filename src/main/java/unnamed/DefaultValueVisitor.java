package unnamed;

/**
 * Every child visitor is a new DefaultValueVisitor, so nested values keep the same visitor kind,
 * while macro references switch to DefaultVisitorFactory.
 */
final class DefaultValueVisitor implements ValueVisitor {

  @Override
  public final ValueVisitor createSubVisitor() {
    return new DefaultValueVisitor();
  }

  @Override
  public final ValueVisitor createServingVisitor() {
    return new DefaultValueVisitor();
  }

  @Override
  public final ValueVisitor createKeyVisitor() {
    return new DefaultValueVisitor();
  }

  @Override
  public final ValueVisitor createListItemVisitor() {
    return new DefaultValueVisitor();
  }

  @Override
  public final VisitorFactory createMacroRefVisitor() {
    return new DefaultVisitorFactory();
  }
}

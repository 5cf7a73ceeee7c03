package unnamed;

/**
 * Every child visitor is a new ListVisitor, so nested values keep the same visitor kind, while
 * macro references switch to DefaultVisitorFactory.
 */
final class ListVisitor implements ValueVisitor {

  @Override
  public final ValueVisitor createSubVisitor() {
    return new ListVisitor();
  }

  @Override
  public final ValueVisitor createServingVisitor() {
    return new ListVisitor();
  }

  @Override
  public final ValueVisitor createKeyVisitor() {
    return new ListVisitor();
  }

  @Override
  public final ValueVisitor createListItemVisitor() {
    return new ListVisitor();
  }

  @Override
  public final VisitorFactory createMacroRefVisitor() {
    return new DefaultVisitorFactory();
  }
}

package unnamed;

/**
 * The negative and positive predicate visitors both come from DefaultTagVisitorFactory; the four
 * value visitors are new, empty ValueVisitorImpl instances on every call.
 */
final class RuleVisitorFactory implements RuleVisitorFactoryBase {
  @Override
  public final TagVisitorFactory createNegativePredicateVisitor() {
    return new DefaultTagVisitorFactory();
  }

  @Override
  public final TagVisitorFactory createPositivePredicateVisitor() {
    return new DefaultTagVisitorFactory();
  }

  @Override
  public final ValueVisitorBase createConditionVisitor() {
    return new ValueVisitorImpl();
  }

  @Override
  public final ValueVisitorBase createArgVisitor() {
    return new ValueVisitorImpl();
  }

  @Override
  public final ValueVisitorBase createAddVisitor() {
    return new ValueVisitorImpl();
  }

  @Override
  public final ValueVisitorBase createRemoveVisitor() {
    return new ValueVisitorImpl();
  }
}

package unnamed;

/**
 * Tag and rule visitors both come from DefaultTagVisitorFactory; the four value visitors are new,
 * empty ValueVisitorImpl instances on every call.
 */
final class RuleVisitorFactory implements RuleVisitorFactoryBase {
  @Override
  public final TagVisitorFactory createTagVisitor() {
    return new DefaultTagVisitorFactory();
  }

  @Override
  public final TagVisitorFactory createRuleVisitor() {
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

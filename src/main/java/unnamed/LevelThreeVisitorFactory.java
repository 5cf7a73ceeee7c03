package unnamed;

/**
 * Per-property visitor source; each call yields a new ListVisitor.
 */
final class LevelThreeVisitorFactory implements BlockVisitorFactory {
  @Override
  public final ValueVisitor createLevelFourVisitor() {
    return new ListVisitor();
  }
}

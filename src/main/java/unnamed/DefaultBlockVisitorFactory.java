/*
 * Holds no state, so a single instance can serve any number of blocks.
 */
package unnamed;

/**
 * Per-property visitor source; each call yields a new DefaultValueVisitor.
 */
final class DefaultBlockVisitorFactory implements BlockVisitorFactory {
  @Override
  public final ValueVisitor createValueVisitor() {
    return new DefaultValueVisitor();
  }
}

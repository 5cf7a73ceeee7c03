/*
 * Builds a new DefaultBlockVisitorFactory on each call; nothing is cached, so every call
 * allocates.
 */
package unnamed;

/**
 * Returns a new DefaultBlockVisitorFactory on every call and keeps no state.
 */
final class DefaultTagVisitorFactory implements TagVisitorFactory {
  @Override
  public final BlockVisitorFactory createBlockVisitor() {
    return new DefaultBlockVisitorFactory();
  }
}

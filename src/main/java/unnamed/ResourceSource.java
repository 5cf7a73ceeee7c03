/*
 * Supplies the root and tag visitor factories, creating a new default instance on every call.
 */
package unnamed;

/** Hands out the visitors a container run starts from. */
final class ResourceSource {
  RootVisitorFactoryBase getRootVisitorFactory() {
    return new RootVisitorFactory();
  }

  TagVisitorFactory getTagVisitorFactory() {
    return new DefaultTagVisitorFactory();
  }
}

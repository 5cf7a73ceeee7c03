/*
 * Each holder builds one Runtime, and each Runtime one ResourceSource, so repeated getters return
 * the same objects.
 */
package unnamed;

/** Holds the runtime of the container MacroEvaluator runs. */
final class ContainerHolder {
  private final Runtime runtime = new Runtime();

  Runtime getRuntime() {
    return runtime;
  }

  /** The container's runtime: where its visitors come from. */
  static final class Runtime {
    private final ResourceSource resourceSource = new ResourceSource();

    ResourceSource getResourceSource() {
      return resourceSource;
    }
  }
}

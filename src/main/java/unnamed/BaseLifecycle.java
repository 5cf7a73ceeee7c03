/*
 * Abstract base with an empty onStop hook for subclasses to override.
 */
package unnamed;

public abstract class BaseLifecycle {
  public void onStop() {
  }
}

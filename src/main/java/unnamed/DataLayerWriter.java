/*
 * Pushes merge shallowly: a pushed key replaces its old value, and keys not pushed stay as they
 * were.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The data layer: each push merges its keys into the current state. */
final class DataLayerWriter {
  final Map<Object, Object> state = new HashMap<>();

  void push(Map<?, ?> values) {
    state.putAll(values);
  }
}

package unnamed;

/**
 * cacheable marks a value that may be kept in the cache; callers combine it with AND.
 */
final class EvalResult<T> {
  final T value;
  final boolean cacheable;

  EvalResult(T value, boolean cacheable) {
    this.value = value;
    this.cacheable = cacheable;
  }
}

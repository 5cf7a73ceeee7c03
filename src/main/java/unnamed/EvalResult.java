package unnamed;

/**
 * flag marks a value as cacheable; callers combine flags with AND.
 */
final class EvalResult<T> {
  final T value;
  final boolean flag;

  EvalResult(T value, boolean flag) {
    this.value = value;
    this.flag = flag;
  }
}

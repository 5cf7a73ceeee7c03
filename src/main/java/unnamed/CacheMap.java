package unnamed;

import android.util.LruCache;

/** A bounded cache of evaluation results. */
final class CacheMap<K, V> extends LruCache<K, V> {
  /**
   * Evicts the least recently used entry once maxSize is reached.
   */
  CacheMap(int maxSize) {
    super(maxSize);
  }
}

/*
 * Immutable pair kept in one cache entry, so a hit returns both the value and the push to replay.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzm;

/** A macro's cached value, with what its call pushes to the data layer. */
final class CachedResult {
  final EvalResult<zzm> result;
  final zzm pushValue;

  CachedResult(EvalResult<zzm> result, zzm pushValue) {
    this.result = result;
    this.pushValue = pushValue;
  }
}

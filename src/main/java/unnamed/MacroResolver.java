/*
 * Applies a macro reference's escapings in order to an evaluation result, URL-encoding string
 * values and warning on anything else.
 */
package unnamed;

import android.net.Uri;

import com.google.android.gms.internal.measurement.zzm;

/** Applies the escapings a macro reference asks for to the macro's value. */
final class MacroResolver {
  /** Escaping that URL-encodes a string value. */
  static final int ESCAPE_URL = 1;

  static EvalResult<zzm> resolve(EvalResult<zzm> result, int[] escapings) {
    zzm value = result.value;
    for (int escaping : escapings) {
      // Only a string value can be URL-encoded; a non-string value under ESCAPE_URL, or any other
      // escaping, is logged and skipped. Example: escapings {1, 1} encode twice, so a space
      // becomes %20 and then %2520.
      if (escaping == ESCAPE_URL && value.type == zzm.STRING) {
        value = ValueUtil.toValue(Uri.encode(value.zzqc));
      } else {
        TagManagerLog.warning("Unsupported escaping: " + escaping);
      }
    }
    // With no change the same result object is returned; otherwise the new value keeps the
    // cacheable flag of the old result.
    return value == result.value ? result : new EvalResult<zzm>(value, result.cacheable);
  }
}

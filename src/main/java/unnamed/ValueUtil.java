/*
 * Converts between zzm values and plain Java objects. toValue tags a value BOOLEAN or STRING and
 * stores its string form, while valueToObject rebuilds nested lists, maps and template text by
 * recursing into the parts.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Turns container values into plain Java objects and back. */
final class ValueUtil {
  /** The value that stands for "nothing": an empty string. */
  static zzm getDefaultValue() {
    return toValue("");
  }

  /** A string or boolean as a container value; anything else by its string form. */
  static zzm toValue(Object object) {
    zzm value = new zzm();
    // Only a Boolean gets the BOOLEAN tag, so the integer 5 comes back from valueToObject as the
    // string "5".
    value.type = object instanceof Boolean ? zzm.BOOLEAN : zzm.STRING;
    value.zzqc = String.valueOf(object);
    return value;
  }

  /** True for the boolean true and for the string "true", in any case. */
  static Boolean valueToBoolean(zzm value) {
    // The tag check comes first, so a list or map is never true, whatever zzqc holds.
    return (value.type == zzm.BOOLEAN || value.type == zzm.STRING) && Boolean.parseBoolean(value.zzqc);
  }

  /** Lists and maps become List and Map, templates their joined text; a reference gives null. */
  static Object valueToObject(zzm value) {
    switch (value.type) {
      case zzm.LIST:
        List<Object> list = new ArrayList<>();
        for (zzm item : value.zzpy) list.add(valueToObject(item));
        return list;
      case zzm.MAP:
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < value.zzpz.length; i++) {
          // Keys and values are paired by index; a repeated key keeps its first position but takes
          // the last value.
          map.put(valueToObject(value.zzpz[i]), valueToObject(value.zzqa[i]));
        }
        return map;
      case zzm.TEMPLATE:
        StringBuilder text = new StringBuilder();
        for (zzm part : value.zzqf) text.append(valueToObject(part));
        return text.toString();
      case zzm.BOOLEAN:
        return Boolean.valueOf(value.zzqc);
      case zzm.MACRO_REFERENCE:
        return null;
      default:
        return value.zzqc;
    }
  }
}

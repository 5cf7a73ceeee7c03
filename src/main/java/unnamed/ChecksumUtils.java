/*
 * Hex string helpers: one rewrites the last two characters of a string as a checksum of the
 * characters before them, and the other returns the uppercase MD5 digest of a string.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ChecksumUtils {

  public static String replaceChecksum(String url) {
    // The input must be at least two characters long, because the last two characters are
    // replaced.
    int len = url.length();

    int sum = 0, i;
    // Character.getNumericValue gives digits their value, gives letters 10 to 35 and gives other
    // characters -1.
    for (i = 0; i < len - 2; i++) sum += Character.getNumericValue(url.charAt(i));

    String newChecksum = Integer.toHexString(sum % 256);

    StringBuilder stringBuilder = new StringBuilder(url.substring(0, len - 2));

    // Pads to two hex digits. For "12ab" the sum is 1+2=3, the hex is "3", and the result is "12"
    // + "03" = "1203".
    if (sum % 256 <= 15) stringBuilder.append("0");

    stringBuilder.append(newChecksum);

    // Lowercasing applies to the whole result, so uppercase letters in the kept prefix become
    // lowercase too.
    return stringBuilder.toString().toLowerCase(Locale.ENGLISH);
  }

  public static String md5Hex(String text) {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    md.update(text.getBytes(), 0, text.length());

    byte[] mdByte = md.digest();

    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < mdByte.length; i++) {
      // Masking with 0xFF turns the signed byte into 0 to 255; a leading zero then keeps each byte
      // at two hex digits, so the result has 32 characters.
      int digest = mdByte[i] & 0xFF;
      if (digest <= 15) stringBuilder.append("0");

      stringBuilder.append(Integer.toHexString(digest));
    }

    return stringBuilder.toString().toUpperCase(Locale.ENGLISH);
  }
}

/*
 * Null-or-empty test for strings, used to tell a blank search query from a typed one.
 */
package unnamed;

public final class StringCheck {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

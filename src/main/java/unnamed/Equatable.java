/*
 * Declares one check: whether another object counts as equivalent to this value.
 */
package unnamed;

/** A value that can say whether another one stands for the same thing (Util.equalsOrEquivalent). */
public interface Equatable {
    boolean isEquivalent(Object other);
}

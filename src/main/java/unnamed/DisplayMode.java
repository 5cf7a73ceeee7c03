/*
 * Three display modes as plain constants, with no fields or behaviour of their own.
 */
package unnamed;

public enum DisplayMode {
    DEFAULT,
    OPTIMIZE,
    CUSTOMIZE;
}

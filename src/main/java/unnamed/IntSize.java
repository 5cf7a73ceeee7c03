/*
 * Holds an immutable width and height in pixels for the content surface.
 */
package unnamed;

/**
 * Width and height of the content surface in pixels, as PuffinContentView keeps it between
 * surface changes.
 */
public final class IntSize {
    private static final String LOGTAG = IntSize.class.getCanonicalName();

    public final int width;
    public final int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

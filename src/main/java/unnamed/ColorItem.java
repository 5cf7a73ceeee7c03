/*
 * An immutable pair of a colour int and a label that may be empty.
 */
package unnamed;

public final class ColorItem {
    final String mLabel;
    public final int mColor;

    public ColorItem( int color, String label )
    {
        mColor = color;
        mLabel = label;
    }
}

/*
 * Single-method callback, invoked once for each colour change with the colour as an int.
 */
package unnamed;

/** Told of each colour the user picks in a colour picker (a swatch or the sliders). */
public interface ColorPickerListener {
    void onColorChanged(int color);
}

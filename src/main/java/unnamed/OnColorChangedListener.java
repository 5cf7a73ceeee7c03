package unnamed;

/** Gets the colour a ColorPickerDialog settles on. */
public interface OnColorChangedListener extends ColorPickerListener {
}

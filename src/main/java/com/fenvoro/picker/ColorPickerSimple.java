/*
 * ListView that shows eight preset colors through a ColorGridAdapter and passes each tapped
 * swatch's color to a ColorPickerListener.
 */
package com.fenvoro.picker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ListView;

import unnamed.AppResources;
import unnamed.ColorItem;
import unnamed.ColorPickerListener;
import unnamed.ColorGridAdapter;

public class ColorPickerSimple extends ListView implements ColorGridAdapter.ColorClickListener {

    /**
     * Parallel to presetNameIds: both arrays must keep the same length and order, since index 2
     * pairs BLUE with its blue label.
     */
    private static final int[] presetColors = {
            Color.RED,
            Color.CYAN,
            Color.BLUE,
            Color.GREEN,
            Color.MAGENTA,
            Color.YELLOW,
            Color.BLACK,
            Color.WHITE
    };

    private static final int[] presetNameIds = {
            AppResources.String.color_picker_button_red,
            AppResources.String.color_picker_button_cyan,
            AppResources.String.color_picker_button_blue,
            AppResources.String.color_picker_button_green,
            AppResources.String.color_picker_button_magenta,
            AppResources.String.color_picker_button_yellow,
            AppResources.String.color_picker_button_black,
            AppResources.String.color_picker_button_white
    };

    /**
     * Set only by setColors.
     */
    private ColorPickerListener listener;

    public ColorPickerSimple(Context context) {
        super(context);
    }

    public ColorPickerSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerSimple(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds one ColorItem per preset with its label taken from resources, then makes this view
     * the adapter's click listener. The list stays empty until this is called.
     */
    public final void setColors(ColorItem[] colorHistory, ColorPickerListener listener) {
        this.listener = listener;

        final ColorItem[] presetColorItems = new ColorItem[presetColors.length];
        for (int i = 0; i < presetColorItems.length; ++i) {
            presetColorItems[i] = new ColorItem(presetColors[i], getContext().getString(presetNameIds[i]));
        }
        final ColorGridAdapter adapter = new ColorGridAdapter(getContext(), presetColorItems);
        adapter.listener = this;
        // The swatches, not the rows, take the remote's focus.
        setItemsCanFocus(true);
        this.setAdapter(adapter);
    }

    @Override public final void onColorSelected(ColorItem colorItem) {
        // Calls the listener without a null check, so setColors must run before any swatch can be
        // tapped.
        listener.onColorChanged(colorItem.mColor);
    }
}

/*
 * Edits a color in HSV through three slider rows stacked vertically: hue in degrees from 0 to 360,
 * and saturation and value in percent. The hsv array is the shared state. setColor fills it from
 * an ARGB int and pushes it to the sliders, while a user drag reads all three sliders back into
 * it, rebuilds color and notifies the listener. After either path, each row's gradient is redrawn
 * from the current hsv, previewing what moving that slider alone would give.
 */
package com.fenvoro.picker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import unnamed.AppResources;
import unnamed.ColorPickerListener;
import unnamed.ColorSliderRow;

public class ColorPickerAdvanced extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    ColorSliderRow            hueBar;
    ColorSliderRow            saturationBar;
    ColorSliderRow            valueBar;
    /**
     * Starts at 0 until setColor or a drag sets it.
     */
    private int             color;
    private ColorPickerListener listener;

    /**
     * Holds hue in degrees and saturation and value as fractions from 0 to 1.
     */
    private final float[] hsv = new float[3];

    public ColorPickerAdvanced(Context context) {
        super(context);
        init();
    }
    public ColorPickerAdvanced(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerAdvanced(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        hueBar = createSeekBar(AppResources.String.color_picker_hue, 360, this);
        saturationBar = createSeekBar(AppResources.String.color_picker_saturation, 100, this);
        valueBar = createSeekBar(AppResources.String.color_picker_value, 100, this);
        // hsv is still all zeros here, so the sliders start at 0 and the gradients describe black.
        syncSeekBars();
    }

    private ColorSliderRow createSeekBar(int labelStringId, int max, SeekBar.OnSeekBarChangeListener listener) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with no parent drops the layout root's layout_ attributes, so addView gives
        // each row default parameters.
        View component = inflater.inflate(AppResources.Layout.color_picker_advanced_component, null);
        addView(component);
        return new ColorSliderRow(component, labelStringId, max, listener);
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;

        // colorToHSV ignores alpha and HSVToColor returns an opaque color, so after
        // setColor(0x80FF0000) the next drag reports 0xFF-prefixed colors.
        Color.colorToHSV(this.color, hsv);

        syncSeekBars();
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count, so slider updates made in code neither rebuild the color nor
        // notify the listener.
        if (fromUser) {
            hsv[0] = hueBar.getValue();
            // Slider percent becomes a fraction: 50 gives 0.5.
            hsv[1] = saturationBar.getValue() / 100.0f;
            hsv[2] = valueBar.getValue() / 100.0f;
            color = Color.HSVToColor(hsv);

            updateHueColors();
            updateSaturationColors();
            updateValueColors();

            if (listener != null) listener.onColorChanged(getColor());
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}

    private void updateHueColors() {
        float[] hsv = new float[3];
        hsv[1] = this.hsv[1];
        hsv[2] = this.hsv[2];
        // Seven stops 60 degrees apart; the stop at 360 is red again, so the gradient ends where
        // it started.
        int[] colors = new int[7];
        for (int i = 0; i < 7; ++i) {
            hsv[0] = i * 60.f;
            colors[i] = Color.HSVToColor(hsv);
        }
        hueBar.setColors(colors);
    }

    private void updateSaturationColors() {
        // Runs from grey at zero saturation to full saturation, at the current hue and value.
        float[] hsv = { this.hsv[0], 0f, this.hsv[2] };
        final int[] colors = new int[2];
        colors[0] = Color.HSVToColor(hsv);
        hsv[1] = 1.0f;
        colors[1] = Color.HSVToColor(hsv);
        saturationBar.setColors(colors);
    }

    private void updateValueColors() {
        // Runs from black at zero value to full brightness, at the current hue and saturation.
        float[] hsv = { this.hsv[0], this.hsv[1], 0f };
        final int[] colors = new int[2];
        colors[0] = Color.HSVToColor(hsv);
        hsv[2] = 1.0f;
        colors[1] = Color.HSVToColor(hsv);
        valueBar.setColors(colors);
    }

    private void syncSeekBars() {
        // A fraction of 0.456 rounds to 46; the clamp keeps the result within the slider range of
        // 0 to 100.
        final int saturation = Math.max(Math.min(Math.round(hsv[1] * 100.0f), 100), 0);
        final int value = Math.max(Math.min(Math.round(hsv[2] * 100.0f), 100), 0);
        hueBar.setValue(hsv[0]);
        saturationBar.setValue(saturation);
        valueBar.setValue(value);
        updateHueColors();
        updateSaturationColors();
        updateValueColors();
    }

}

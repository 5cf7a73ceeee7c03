/*
 * Button that draws a one-pixel white outline in onDraw before its usual content, so it lies over
 * the background and under the text.
 */
package com.fenvoro.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class ColorPickerMoreButton extends Button {

    private Paint strokePaint;

    public ColorPickerMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerMoreButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(1.f);
        strokePaint.setAntiAlias(false);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The half-pixel offsets put the unsmoothed stroke on pixel centers: at a width of 100 the
        // vertical lines land in columns 0 and 98.
        canvas.drawRect(0.5f, 0.5f, getWidth() - 1.5f, getHeight() - 1.5f, strokePaint);
        super.onDraw(canvas);
    }

}

/*
 * Wraps one row of a colour slider: a label, a SeekBar with the given range and listener, and a
 * view whose background is a left-to-right gradient. Callers read and set the slider as a float
 * and repaint the gradient with setColors.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public final class ColorSliderRow {
    private final View gradientView;
    private final TextView labelView;
    private final SeekBar seekBar;

    private GradientDrawable gradient;
    private int[] colors;

    public ColorSliderRow( View row, int titleResourceId, int max, SeekBar.OnSeekBarChangeListener listener ) {
        gradientView = row.findViewById( AppResources.Id.gradient );

        labelView = (TextView) row.findViewById( AppResources.Id.text );
        labelView.setText( titleResourceId );

        gradient = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, null );

        seekBar = (SeekBar) row.findViewById( AppResources.Id.seek_bar );
        seekBar.setOnSeekBarChangeListener( listener );
        seekBar.setMax( max );

        Resources res = row.getContext().getResources();
        Drawable thumb = res.getDrawable( AppResources.Drawable.color_picker_advanced_select_handle );
        // Offsets the thumb by half the handle drawable's width, so the handle's centre can reach
        // both ends of the track.
        seekBar.setThumbOffset( thumb.getIntrinsicWidth() / 2 );
    }

    public float getValue() {
        return seekBar.getProgress();
    }

    public void setValue( float progress )
    {
        // The float is truncated toward zero: 12.9 becomes 12.
        seekBar.setProgress( (int) progress );
    }

    public void setColors( int[] colors )
    {
        // The array is cloned, so later changes the caller makes to its array do not reach the
        // gradient.
        this.colors = colors.clone();

        // Before Jelly Bean a new drawable is built on each call; from Jelly Bean on, the same
        // drawable takes the new colours.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            gradient = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, this.colors );
        else
            gradient.setColors( this.colors );

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            gradientView.setBackgroundDrawable( gradient );
        else
            gradientView.setBackground( gradient );
    }
}

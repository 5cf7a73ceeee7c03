/*
 * Lays out a table of ColorItem entries as list rows of four equal-width swatch views, and reports
 * a clicked swatch to a ColorClickListener. getView builds a row once, then on every call retags,
 * recolours and relabels its four children for the given row, hiding cells past the end of the
 * table. onClick reads the ColorItem back from the clicked view's tag, so that tag is the only
 * link between a view and its colour.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import org.chromium.base.ApiCompatibilityUtils;

public final class ColorGridAdapter extends BaseAdapter implements View.OnClickListener {
    public interface ColorClickListener {
        public void onColorSelected( ColorItem item );
    }

    private final static int COLUMNS = 4;

    private Context mContext = null;
    private ColorItem[] colors = null;

    public ColorClickListener listener = null;

    public ColorGridAdapter( Context context, ColorItem[] colorTable )
    {
        super();
        mContext = context;
        colors = colorTable;
    }

    public int getCount()
    {
        // Rows needed, rounded up: 9 colours give (4 + 9 - 1) / 4 = 3 rows, and an empty table
        // gives 0.
        return ( COLUMNS + colors.length - 1 ) / COLUMNS;
    }

    public Object getItem( int index )
    {
        // A row has no single backing object, so no item is returned and the row index serves as
        // its id.
        return null;
    }

    public long getItemId( int index )
    {
        return index;
    }

    public View getView( int index, View convertView, ViewGroup parent )
    {
        LinearLayout layout = null;

        if( convertView != null && convertView instanceof LinearLayout ) {
            layout = (LinearLayout) convertView;
        } else {
            layout = new LinearLayout( mContext );
            layout.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );
            layout.setOrientation( LinearLayout.HORIZONTAL );
            layout.setBackgroundColor( Color.WHITE );

            int dimen = mContext.getResources().getDimensionPixelOffset( AppResources.Dimen.color_button_height );
            int margin = 0xffffffff;

            // Create one color button per column
            for( int i = 0; i < COLUMNS; i++ ) {
                View colorButton = new View( mContext );

                // Width 0 with weight 1 shares the row's width equally among the four swatches;
                // the height comes from the dimension resource.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( 0, dimen, 1 );
                ApiCompatibilityUtils.setMarginStart( llp, margin );
                if( i == COLUMNS - 1 )
                    ApiCompatibilityUtils.setMarginEnd( llp, margin );

                colorButton.setLayoutParams( llp );
                colorButton.setBackgroundResource( AppResources.Drawable.color_button_background );
                // Focusable, so the remote's D-pad can reach a swatch and its centre key click it.
                colorButton.setFocusable( true );

                layout.addView( colorButton );
            }
        }

        // Update colors
        for( int i = 0; i < COLUMNS; i++ ) {
            View button = layout.getChildAt( i );

            // Row 2, column 3 reads colour index 2 * 4 + 3 = 11; with 10 colours that cell is past
            // the end and is hidden.
            int colorIndex = index * COLUMNS + i;
            if( colorIndex >= colors.length ) {
                button.setTag( null );
                button.setContentDescription( null );
                // INVISIBLE rather than GONE keeps the empty cell's weight, so swatches in a short
                // last row stay as wide as in full rows.
                button.setVisibility( View.INVISIBLE );
            } else {
                button.setTag( colors[colorIndex] );
                button.setVisibility( View.VISIBLE );

                ColorItem item = colors[colorIndex];
                // The button background must be a LayerDrawable with a GradientDrawable swatch
                // layer; otherwise the cast throws.
                // Mutated first: swatches inflated from one resource share its state otherwise,
                // and would all show the last colour set.
                LayerDrawable ld = (LayerDrawable) button.getBackground().mutate();
                GradientDrawable gd = (GradientDrawable) ld.findDrawableByLayerId( AppResources.Id.color_button_swatch );
                gd.setColor( item.mColor );

                // Without a label, the description falls back to the RGB hex with alpha dropped:
                // 0xFF3366CC gives #3366CC.
                String label = item.mLabel;
                if( TextUtils.isEmpty( label ) )
                    label = String.format( "#%06X", 0xffffff & item.mColor );

                button.setContentDescription( label );
                // Hidden cells may keep a listener from earlier use, but their null tag makes
                // onClick ignore them.
                button.setOnClickListener( this );
            }
        }

        return layout;
    }

    /**
     * Clicks are dropped when no listener is set or the view has no tag; the cast relies on
     * getView tagging only ColorItem objects.
     */
    public void onClick( View v )
    {
        if( listener == null )
            return;

        Object item = v.getTag();
        if( item == null )
            return;

        listener.onColorSelected( (ColorItem) item );
    }
}

/*
 * Alert dialog for choosing a colour from a simple picker, or from an advanced picker revealed by
 * a button, with the current choice shown as the background of a view in its custom title. Both
 * pickers report to onColorChanged, which only updates currentColor and that preview. The outside
 * listener is called when the dialog closes: with the current colour on the positive button, and
 * with the initial colour on the negative button or on cancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvoro.picker.ColorPickerAdvanced;
import com.fenvoro.picker.ColorPickerSimple;

public final class ColorPickerDialog extends AlertDialog implements OnColorChangedListener {
    private final OnColorChangedListener listener;
    private final Button moreColorsButton;
    private final ColorPickerAdvanced advancedPicker;
    private final ColorPickerSimple simplePicker;
    private final View selectedColorView;

    /**
     * initialColor is what cancelling reports; currentColor follows every picker change and is
     * what the positive button reports.
     */
    private final int initialColor;
    private int currentColor;

    public ColorPickerDialog( Context context, OnColorChangedListener listener, int colorInt ) {
        super( context, 0 );
        this.listener = listener;
        initialColor = colorInt;
        currentColor = initialColor;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View titleView = inflater.inflate( AppResources.Layout.color_picker_dialog_title, null );
        setCustomTitle( titleView );

        selectedColorView = titleView.findViewById( AppResources.Id.selected_color_view );
        TextView title = (TextView)titleView.findViewById( AppResources.Id.title );
        title.setText( AppResources.String.color_picker_dialog_title );
        setButton( BUTTON_POSITIVE, context.getString( AppResources.String.color_picker_button_set ), new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which )
            {
                if( ColorPickerDialog.this.listener != null )
                    ColorPickerDialog.this.listener.onColorChanged( currentColor );
            }
        } );
        setButton( BUTTON_NEGATIVE, context.getString( AppResources.String.color_picker_button_cancel ), new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which )
            {
                if( ColorPickerDialog.this.listener != null )
                    ColorPickerDialog.this.listener.onColorChanged( initialColor );
            }
        } );
        setOnCancelListener( new OnCancelListener() {
            public void onCancel( DialogInterface dialog )
            {
                if( ColorPickerDialog.this.listener != null )
                    ColorPickerDialog.this.listener.onColorChanged( initialColor );
            }
        } );

        View content = inflater.inflate( AppResources.Layout.color_picker_dialog_content, null );
        setView(content);

        moreColorsButton = (Button) content.findViewById( AppResources.Id.more_colors_button );
        // advancedPicker is assigned only below, which works because the handler reads it when
        // clicked, after the constructor has finished.
        moreColorsButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v )
            {
                // Replaces the simple picker and its button border with the advanced picker. The
                // advanced picker gets this dialog as its listener only at this point and is
                // seeded with the colour chosen so far, so switching keeps the selection.
                findViewById( AppResources.Id.more_colors_button_border ).setVisibility( View.GONE );
                findViewById( AppResources.Id.color_picker_simple ).setVisibility( View.GONE );
                advancedPicker.setVisibility( View.VISIBLE );
                advancedPicker.setListener( ColorPickerDialog.this );
                advancedPicker.setColor( currentColor );
            }
        } );

        advancedPicker = (ColorPickerAdvanced) content.findViewById( AppResources.Id.color_picker_advanced );
        advancedPicker.setVisibility( View.GONE );

        simplePicker = (ColorPickerSimple) content.findViewById( AppResources.Id.color_picker_simple );
        // The simple picker reports changes to this dialog from the start.
        simplePicker.setColors( null, this );

        setSelectedColor( initialColor );
    }

    @Override
    public void onColorChanged( int color )
    {
        setSelectedColor( color );
    }

    /**
     * Called by both pickers and usable from outside. It records the colour and paints the
     * preview, and still works if the title layout has no preview view.
     */
    public void setSelectedColor( int color )
    {
        currentColor = color;
        if( selectedColorView != null )
            selectedColorView.setBackgroundColor( color );
    }
}

/*
 * Date picker dialog that, on the positive button, clears the picker's focus before reading its
 * date and passing it to the listener.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

final class FocusClearingDatePickerDialog extends DatePickerDialog
{
    private final OnDateSetListener listener;

    public FocusClearingDatePickerDialog( Context context, final OnDateSetListener listener, int year, int month, int day )
    {
        super( context, 0, listener, year, month, day );
        this.listener = listener;
    }

    /**
     * Replaces the base click handling, so other buttons do nothing here. Clearing focus first
     * ends any pending text edit in the picker before year, month and day are read.
     */
    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        if( which == BUTTON_POSITIVE && listener != null ) {
            DatePicker datePicker = getDatePicker();
            datePicker.clearFocus();
            listener.onDateSet( datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth() );
        }
    }
}

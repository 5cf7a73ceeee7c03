/*
 * Base for a dialog that lets the user pick a year and a position within that year. The picker
 * view comes from createPickerView, which subclasses override. Pressing Set reads the picker's
 * current year and position and passes them to an OnPeriodSetListener. The dialog also registers
 * itself with the picker so it hears about date changes.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class BasePickerDialog extends AlertDialog 
                                       implements DialogInterface.OnClickListener, DatePickerView.OnDateChangeListener {
  
  //Listener
  protected final OnPeriodSetListener listener;
  
  //Picker View
  protected final DatePickerView pickerView;
  
  public BasePickerDialog(Context context, OnPeriodSetListener listener, int year,
      int positionInYear, double min, double max) {
    // Theme 0 leaves AlertDialog on its default dialog theme.
    this(context, 0, listener, year, positionInYear, min, max);
  }

  public BasePickerDialog(Context context, int theme, OnPeriodSetListener listener,
      int year, int positionInYear, double min, double max) {
    super(context, theme);
    
    //Listener
    this.listener = listener;

    //Buttons & Icon
    setButton(BUTTON_POSITIVE, context.getText(AppResources.String.date_picker_dialog_set), this);
    // A null listener means Cancel only dismisses the dialog, so onClick below runs only for the
    // Set button.
    setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    // Icon 0 shows no icon.
    setIcon(0);
    
    //Picker View
    pickerView = createPickerView(context, min, max);
    // The view is attached before setDate, so the picker is in the dialog when its initial date is
    // set. Passing this makes the dialog the picker's change listener.
    setView(pickerView);
    pickerView.setDate(year, positionInYear, this);
  }

  @Override
  public final void onDateChanged(int year, int positionInYear) {
    // Passing null drops this dialog as the picker's listener, so later changes are not
    // reported back to it.
    pickerView.setDate(year, positionInYear, null);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A null listener makes Set simply close the dialog.
    if (listener != null) {
      // Focus is cleared before the picker's year and position are read.
      pickerView.clearFocus();
      listener.onPeriodSet(pickerView.getYear(), pickerView.getPositionInYear());
    }
  }
  
  public interface OnPeriodSetListener {
    public void onPeriodSet(int year, int positionInYear);
  }
  
  /**
   * Subclasses return the concrete picker. min and max are passed through unchanged.
   */
  protected DatePickerView createPickerView(Context context, double min, double max) {
    return null;
  }

}

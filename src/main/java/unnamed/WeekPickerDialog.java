/*
 * Week picker dialog: BasePickerDialog with a week title and a WeekPickerView built from the same
 * min and max limits.
 */
package unnamed;

import android.content.Context;

public final class WeekPickerDialog extends BasePickerDialog {

  public WeekPickerDialog(Context context, OnPeriodSetListener listener, int year, int positionInYear, double min, double max) {
    super(context, listener, year, positionInYear, min, max);
    setTitle(AppResources.String.week_picker_dialog_title);
  }
  
  @Override
  protected final DatePickerView createPickerView(Context context, double min, double max) {
    // The base constructor calls this method, so the week picker exists before the title is set.
    return new WeekPickerView(context, min, max);
  }

}

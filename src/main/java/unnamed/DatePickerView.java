/*
 * Keeps one Calendar, current, within [minDate, maxDate] and drives two NumberPickers from it.
 * Every change goes through setCurrent, which clamps the date and then resets each spinner's range
 * and value. A spin lands in onValueChange, which rebuilds the date from both spinner values, and
 * then tells the listener; setDate sets the listener and the date without telling it. Subclasses
 * supply all the calendar arithmetic.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Two spinners, a position in the year (a week or a month) and a year, over a date kept within
 * [min, max]. Subclasses say what a position in the year is.
 */
public abstract class DatePickerView extends FrameLayout implements NumberPicker.OnValueChangeListener {
    /** Told of each change the user makes on the spinners. */
    public interface OnDateChangeListener {
        void onDateChanged(int year, int positionInYear);
    }

    private final NumberPicker positionSpinner;
    private final NumberPicker yearSpinner;
    private Calendar minDate;
    private Calendar maxDate;
    private Calendar current;
    private OnDateChangeListener listener;

    /** min and max are milliseconds since the epoch; NaN means no such limit. */
    protected DatePickerView(Context context, double min, double max) {
        super(context);
        LayoutInflater.from(context).inflate(AppResources.Layout.two_field_date_picker, this, true);
        positionSpinner = (NumberPicker) findViewById(AppResources.Id.position_in_year);
        yearSpinner = (NumberPicker) findViewById(AppResources.Id.year);
        positionSpinner.setOnValueChangedListener(this);
        yearSpinner.setOnValueChangedListener(this);
        // A NaN limit falls back to position 1 of year 1 or of year 9999; with a NaN max, later
        // positions of 9999 lie past maxDate and are clamped.
        minDate = Double.isNaN(min) ? dateFor(1, 1) : createDate((long) min);
        maxDate = Double.isNaN(max) ? dateFor(9999, 1) : createDate((long) max);
        // current starts at minDate, and the spinners get no ranges or values until setDate runs
        // setCurrent.
        current = minDate;
    }

    /** A calendar set to the given time, with the rules of this kind of picker. */
    protected abstract Calendar createDate(long millis);

    /** The first day of the given position in the given year. */
    protected abstract Calendar dateFor(int year, int positionInYear);

    protected abstract int yearOf(Calendar date);

    protected abstract int positionOf(Calendar date);

    /** How many positions the given year has. */
    protected abstract int positionsIn(int year);

    public void setDate(int year, int positionInYear, OnDateChangeListener listener) {
        this.listener = listener;
        setCurrent(dateFor(year, positionInYear));
    }

    public int getYear() {
        return yearOf(current);
    }

    public int getPositionInYear() {
        return positionOf(current);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        int year = yearSpinner.getValue();
        int position = positionSpinner.getValue();
        if (picker == yearSpinner) {
            // A year with fewer positions than the one left takes its last.
            position = Math.min(position, positionsIn(year));
        }
        // Dates past the limits are clamped in setCurrent, so the listener hears the clamped
        // values, not the spun ones.
        setCurrent(dateFor(year, position));
        if (listener != null) listener.onDateChanged(getYear(), getPositionInYear());
    }

    private void setCurrent(Calendar date) {
        // Clamping stores the limit Calendar itself, so current may be the same object as minDate
        // or maxDate.
        if (date.before(minDate)) {
            current = minDate;
        } else if (date.after(maxDate)) {
            current = maxDate;
        } else {
            current = date;
        }
        // Only the first and last years are cut short: with minDate at position 10 of 2000, year
        // 2000 offers positions 10 and up, and any later year starts at 1.
        int year = getYear();
        int minYear = yearOf(minDate);
        int maxYear = yearOf(maxDate);
        // Ranges change before values, and a shorter range must not meet an old value.
        positionSpinner.setMinValue(year == minYear ? positionOf(minDate) : 1);
        // In the max year the range ends at maxDate's position; in other years it ends at
        // positionsIn(year).
        positionSpinner.setMaxValue(year == maxYear ? positionOf(maxDate) : positionsIn(year));
        positionSpinner.setValue(getPositionInYear());
        yearSpinner.setMinValue(minYear);
        yearSpinner.setMaxValue(maxYear);
        yearSpinner.setValue(year);
    }
}

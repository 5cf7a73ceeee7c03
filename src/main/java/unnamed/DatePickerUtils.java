package unnamed;

import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

public final class DatePickerUtils {
    /**
     * Truncates a time to local midnight of its GMT day: 129600000 ms, which is 36 hours, becomes
     * the start of 2 January 1970 in the device's zone, as DatePicker reads its limits there.
     */
    private static Calendar getUtcDayCalendar(long timeInMillis) {
        Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        calendar.clear();
        calendar.setTimeInMillis( timeInMillis );
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.clear();
        dateCalendar.set( calendar.get( Calendar.YEAR ),
                calendar.get( Calendar.MONTH ),
                calendar.get( Calendar.DAY_OF_MONTH ),
                0, 0, 0 );

        return dateCalendar;
    }

    public static void initDatePicker( DatePicker datePicker, DatePicker.OnDateChangedListener listener, int year, int month, int day, int hour, int minute, long min, long max )
    {
        // GMT throughout keeps calendar fields consistent with the millisecond bounds, with no
        // local offset.
        Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        calendar.clear();
        calendar.set( year, month, day, hour, minute, 0 );

        // Clamps the requested moment into [min, max]; hour and minute only matter for this
        // comparison.
        if( calendar.getTimeInMillis() < min ) {
            calendar.clear();
            calendar.setTimeInMillis( min );
        } else if( calendar.getTimeInMillis() > max ) {
            calendar.clear();
            calendar.setTimeInMillis( max );
        }

        datePicker.init( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DAY_OF_MONTH ), listener );

        // Limits are applied only when max is after min; otherwise the picker keeps its defaults.
        if( max > min ) {
            Calendar minCalendar = getUtcDayCalendar( min );
            Calendar maxCalendar = getUtcDayCalendar( max );

            // Move the picker to each bound before applying the other one, then restore the selected date.
            final int selectedYear = datePicker.getYear();
            final int selectedMonth = datePicker.getMonth();
            final int selectedDay = datePicker.getDayOfMonth();
            // Going to max before setMinDate, and to min before setMaxDate, keeps the shown date
            // inside each limit as it is set.
            datePicker.updateDate( maxCalendar.get( Calendar.YEAR ), maxCalendar.get( Calendar.MONTH ), maxCalendar.get( Calendar.DAY_OF_MONTH ) );
            datePicker.setMinDate( minCalendar.getTimeInMillis() );
            datePicker.updateDate( minCalendar.get( Calendar.YEAR ), minCalendar.get( Calendar.MONTH ), minCalendar.get( Calendar.DAY_OF_MONTH ) );
            datePicker.setMaxDate( maxCalendar.getTimeInMillis() );

            // Restore the date.
            datePicker.updateDate( selectedYear, selectedMonth, selectedDay );
        }
    }
}

/*
 * Maps dates to ISO weeks for the DatePickerView base. Every week is represented by its Monday at
 * UTC midnight, and newCalendar supplies the shared week rules so that all the methods agree.
 */
package unnamed;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** A DatePickerView over ISO weeks: weeks start on Monday and week 1 holds the first Thursday. */
public final class WeekPickerView extends DatePickerView {
    public WeekPickerView(Context context, double min, double max) {
        super(context, min, max);
    }

    @Override
    protected Calendar createDate(long millis) {
        Calendar date = newCalendar();
        date.setTimeInMillis(millis);
        // The week's Monday stands for the week, so a limit inside a week still admits it.
        return dateFor(yearOf(date), positionOf(date));
    }

    @Override
    protected Calendar dateFor(int year, int week) {
        GregorianCalendar date = newCalendar();
        // Resolved against the week-based year, so week 1 may start in late December of the
        // previous calendar year.
        date.setWeekDate(year, week, Calendar.MONDAY);
        return date;
    }

    @Override
    protected int yearOf(Calendar date) {
        // This is the week year, not the calendar year: a late-December date can belong to week 1
        // of the next year, and the year and week must come from the same rules.
        return date.getWeekYear();
    }

    @Override
    protected int positionOf(Calendar date) {
        return date.get(Calendar.WEEK_OF_YEAR);
    }

    @Override
    protected int positionsIn(int year) {
        // Week 1's Monday serves only as a date inside that week year; the answer is 52 or 53.
        return dateFor(year, 1).getWeeksInWeekYear();
    }

    /** An empty calendar with ISO week rules, in UTC. */
    static GregorianCalendar newCalendar() {
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.setFirstDayOfWeek(Calendar.MONDAY);
        date.setMinimalDaysInFirstWeek(4);
        return date;
    }
}

/*
 * Static entry points, each building one dialog for a page's form input and wiring a reply object
 * to it. The reply object records whether the page already got a value, and the dialog's dismiss
 * listener sends a cancel or null only if it did not. Date and week values travel as milliseconds
 * in a double, with NaN meaning no value or no limit.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import com.fenvoro.lemonade.PuffinPage;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Opens the chooser the engine asks for when the user clicks a form input of a page (colour,
 * date, week, select) and hands the user's choice back to the page. Each chooser answers the page
 * exactly once, also when it is closed without a choice.
 */
public final class PageInputChooser {
    private static final String LOGTAG = PageInputChooser.class.getCanonicalName();

    /** The row type of a pickable option in a select popup (1 is a disabled option, 2 a group label). */
    private static final int ITEM_OPTION = 0;

    private PageInputChooser() {
    }

    /** Set gives the page the colour picked; Cancel, Back and a touch outside give the first. */
    public static void showColorChooser(final PuffinPage page, int color) {
        // The listener passes the chosen int straight to the page; when it fires is up to
        // ColorPickerDialog.
        new ColorPickerDialog(page.mActivity, new OnColorChangedListener() {
            @Override
            public void onColorChanged(int chosen) {
                page.nativeOnColorChosen(chosen);
            }
        }, color).show();
    }

    /** A date clamped to [min, max]; the page gets the day picked as ms at UTC midnight. */
    public static void showDateChooser(PuffinPage page, double value, double min, double max) {
        // Shared by the set listener and the dismiss listener, so it can tell a set date from a
        // cancel.
        final DateTimeReply reply = new DateTimeReply(page);
        Calendar date = utcCalendar();
        // NaN means the input holds no date, so today is shown; the fields read back are the UTC
        // date of value, whatever the device's zone.
        date.setTimeInMillis(Double.isNaN(value) ? System.currentTimeMillis() : (long) value);
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);
        FocusClearingDatePickerDialog dialog = new FocusClearingDatePickerDialog(page.mActivity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar chosen = utcCalendar();
                        // On the cleared UTC calendar only year, month and day are set, so the
                        // time is UTC midnight.
                        chosen.set(year, month, day);
                        reply.reply(chosen.getTimeInMillis());
                    }
                }, year, month, day);
        // initDatePicker clamps into [min, max] whatever they are, so a limit the input does not
        // set is the picker's own.
        if (Double.isNaN(min)) {
            // getMinDate and getMaxDate give the picker's own limits when the page sets none.
            min = dialog.getDatePicker().getMinDate();
        }
        if (Double.isNaN(max)) {
            max = dialog.getDatePicker().getMaxDate();
        }
        // The zeros are hour and minute; min and max are truncated to whole milliseconds.
        DatePickerUtils.initDatePicker(dialog.getDatePicker(), dialog, year, month, day, 0, 0, (long) min, (long) max);
        // onDateSet runs before the dialog is dismissed, so a set date marks replied first and no
        // cancel follows.
        dialog.setOnDismissListener(reply);
        dialog.show();
    }

    /** A week clamped to [min, max]; the page gets the Monday of the week picked. */
    public static void showWeekChooser(PuffinPage page, double value, double min, double max) {
        final DateTimeReply reply = new DateTimeReply(page);
        Calendar week = WeekPickerView.newCalendar();
        week.setTimeInMillis(Double.isNaN(value) ? System.currentTimeMillis() : (long) value);
        WeekPickerDialog dialog = new WeekPickerDialog(page.mActivity, new BasePickerDialog.OnPeriodSetListener() {
            @Override
            public void onPeriodSet(int year, int positionInYear) {
                Calendar monday = WeekPickerView.newCalendar();
                // setWeekDate picks the Monday of that week under the week rules of the calendar
                // newCalendar returns.
                monday.setWeekDate(year, positionInYear, Calendar.MONDAY);
                reply.reply(monday.getTimeInMillis());
            }
        }, week.getWeekYear(), week.get(Calendar.WEEK_OF_YEAR), min, max);
        dialog.setOnDismissListener(reply);
        dialog.show();
    }

    /**
     * Only options can be picked; group labels and disabled options are shown as headings. A
     * single pick answers at once; several are answered by OK.
     */
    public static void showSelectPopup(PuffinPage page, String[] items, int[] types, boolean multiple, int[] selected) {
        Context context = page.mActivity;
        boolean[] enabled = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            // Only rows of type 0 can be checked; types must be at least as long as items.
            enabled[i] = types[i] == ITEM_OPTION;
        }
        ListView list = new ListView(context);
        list.setAdapter(new CheckableMenuAdapter(context, items, enabled, types, multiple));
        list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        // null means nothing is preselected; the indices are list positions.
        if (selected != null) {
            for (int index : selected) {
                list.setItemChecked(index, true);
            }
        }
        SelectReply reply = new SelectReply(page, list);
        AlertDialog.Builder builder = new DialogBuilder(context).setView(list).setOnDismissListener(reply);
        if (multiple) {
            // Cancel has no listener and only closes the dialog, which makes onDismiss answer
            // null.
            builder.setPositiveButton(AppResources.String.alert_dialog_ok, reply)
                    .setNegativeButton(AppResources.String.alert_dialog_cancel, null);
        } else {
            // Without buttons, a single pick is the row click itself.
            list.setOnItemClickListener(reply);
        }
        // show returns the dialog, which onItemClick needs in order to close it; rows can only be
        // clicked once it is shown.
        reply.dialog = builder.show();
    }

    private static Calendar utcCalendar() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, so a later set of year, month and day leaves hour, minute,
        // second and millisecond at 0.
        calendar.clear();
        return calendar;
    }

    /** The answer of a date or week chooser: the value set, or a cancel when it closes without. */
    private static final class DateTimeReply implements DialogInterface.OnDismissListener {
        private final PuffinPage page;
        private boolean replied;

        DateTimeReply(PuffinPage page) {
            this.page = page;
        }

        void reply(double value) {
            replied = true;
            page.nativeReplaceDateTime(value);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Closing without a set value tells the page the dialog was cancelled.
            if (!replied) {
                page.nativeCancelDateTimeDialog();
            }
        }
    }

    /** The answer of a select popup: the rows picked, or null when it closes without a pick. */
    private static final class SelectReply implements AdapterView.OnItemClickListener,
            DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
        private final PuffinPage page;
        private final ListView list;
        AlertDialog dialog;
        private boolean replied;

        SelectReply(PuffinPage page, ListView list) {
            this.page = page;
            this.list = list;
        }

        private void reply(int[] indices) {
            replied = true;
            page.nativeSelectPopupItems(indices);
        }

        /** A single pick. */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            reply(new int[]{position});
            // Reply before dismiss, so onDismiss finds replied set and sends nothing more.
            dialog.dismiss();
        }

        /** OK of a multiple pick: the rows checked, in order. */
        @Override
        public void onClick(DialogInterface d, int which) {
            // Example: 5 rows with 1 and 3 checked give [1, 3], and the loop stops once both are
            // found; with none checked the page gets an empty array, not null.
            int[] indices = new int[list.getCheckedItemCount()];
            int n = 0;
            for (int i = 0; i < list.getCount() && n < indices.length; i++) {
                if (list.isItemChecked(i)) {
                    indices[n++] = i;
                }
            }
            // The AlertDialog closes itself after a button click, and onDismiss then sees replied
            // set.
            reply(indices);
        }

        @Override
        public void onDismiss(DialogInterface d) {
            if (!replied) {
                // null tells the page that no option was picked.
                page.nativeSelectPopupItems(null);
            }
        }
    }
}

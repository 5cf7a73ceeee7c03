/*
 * Drives a page's form controls and checks the app's pickers. Each test has the page click an
 * input, then idles the main looper so the dialog appears. It takes the latest dialog and works it
 * with clicks or remote key presses, then reads the last event the page recorded. setUp opens the
 * browser and keeps the active page's shadow, whose event list is the only way the app's answers
 * come back. tearDown resets the client's shared state so the next test starts clean. Events are
 * strings such as "input #0000ff" or "select 1 3", and they are matched exactly.
 */
package com.fenvoro.app;

import static com.fenvoro.lemonade.BrowserStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.puffinTV.YouTube.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import standin.ShadowBrowserClient;
import standin.ShadowPuffinPage;
import unnamed.TabManager;

/**
 * A page's form inputs on the engine stand-in: the colour, week and date choosers and the select
 * popup open, and what the user picks reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageInputsTest {
    /**
     * Shadow of the active page, taken once per test in setUp; it records each answer the app
     * sends back as an event string.
     */
    private ShadowPuffinPage page;

    /**
     * Latest event the page recorded. With none it fails, because get(-1) throws, so call it only
     * after an action that answers the page.
     */
    private String lastEvent() {
        List<String> events = page.getEvents();
        return events.get(events.size() - 1);
    }

    @Before
    public void setUp() {
        // Opens the browser on a form page, which the tab manager then holds as the active page.
        BrowserStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://form.example/")));
        page = Shadow.extract(TabManager.getInstance().getActivePage());
    }

    @After
    public void tearDown() {
        ShadowBrowserClient.reset();
    }

    /** Presses a key of the remote on the focused view. */
    private static void press(Dialog dialog, int keyCode) {
        // Both halves are sent as a real remote sends them, because a handler that acts on the
        // key's release would miss a lone down event. The idle afterwards runs whatever the key
        // posted.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    @Test
    public void colorInputTakesAPresetPickedWithTheRemote() {
        page.clickColorInput("#112233");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView presets = (ListView) dialog.findViewById(R.id.color_picker_simple);
        // The first row of presets is a ViewGroup of swatches, and its third child is the one
        // expected to give #0000ff.
        View blue = ((ViewGroup) presets.getChildAt(0)).getChildAt(2);
        // Focus must land on the swatch, or the centre key would press whatever else has focus.
        assertTrue(blue.requestFocus());
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);

        // The pick alone sends nothing; only the positive button answers the page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("input #0000ff", lastEvent());
    }

    @Test
    public void colorInputTakesTheSlidersColorAndCancelKeepsTheFirst() {
        page.clickColorInput("#ff0000");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.more_colors_button).performClick();
        ViewGroup advanced = (ViewGroup) dialog.findViewById(R.id.color_picker_advanced);
        // The third child of the advanced panel holds the slider whose progress, out of 100, sets
        // the HSV value of the colour.
        SeekBar value = (SeekBar) advanced.getChildAt(2).findViewById(R.id.seek_bar);
        assertTrue(value.requestFocus());
        press(dialog, KeyEvent.KEYCODE_DPAD_LEFT);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Rebuilds the expected colour from the slider: hue 0, saturation 1 and value
        // progress/100, with alpha masked off and printed as six hex digits. At progress 100 this
        // is 0xffff0000, masked to ff0000, giving "input #ff0000". The left key lowers the
        // progress, so a darker red is expected.
        assertEquals(String.format("input #%06x", Color.HSVToColor(new float[]{0, 1, value.getProgress() / 100f}) & 0xffffff),
                lastEvent());

        page.clickColorInput("#ff0000");
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.more_colors_button).performClick();
        // No requestFocus is made here, because cancelling must discard whatever the key changed
        // in the reopened dialog.
        press(dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling answers the page with the colour the input opened with.
        assertEquals("input #ff0000", lastEvent());
    }

    @Test
    public void weekInputTakesTheWeekSetClampedToItsRange() {
        page.clickWeekInput("2024-W30", "2024-W01", "2024-W20");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker week = (NumberPicker) dialog.findViewById(R.id.position_in_year);
        // The page's value W30 lies past the maximum W20, so the picker opens clamped to 20, which
        // is also its top value.
        assertEquals(20, week.getValue());
        assertEquals(20, week.getMaxValue());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("input 2024-W20", lastEvent());

        // A minimum alone still holds.
        page.clickWeekInput("2024-W10", "2024-W15", null);
        idle();
        week = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.position_in_year);
        // W10 is below the minimum W15 and no maximum is given, so the picker starts at 15 and
        // cannot go lower.
        assertEquals(15, week.getValue());
        assertEquals(15, week.getMinValue());
        // Cancelling instead of confirming answers the page with "unchanged" rather than a week.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("input unchanged", lastEvent());
    }

    @Test
    public void dateInputTakesTheDaySetClampedToItsRange() {
        TimeZone zone = TimeZone.getDefault();
        // The picker reads its limits in the device's zone, the page gives UTC days: west of
        // UTC, the days must not move back by one.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            page.clickDateInput("2030-01-15", "2024-01-01", "2024-06-30");
            idle();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from zero, so 5 is June: 2030-01-15 is clamped down to the
            // maximum, 2024-06-30.
            assertEquals(5, dialog.getDatePicker().getMonth());
            assertEquals(30, dialog.getDatePicker().getDayOfMonth());
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            // The formatter uses the default zone, which is now Los Angeles. A limit stored as UTC
            // midnight of 2024-01-01 would print here as 2023-12-31, because that instant is 16:00
            // of the day before.
            assertEquals("2024-01-01", day.format(dialog.getDatePicker().getMinDate()));
            assertEquals("2024-06-30", day.format(dialog.getDatePicker().getMaxDate()));

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("input 2024-06-30", lastEvent());

            // A minimum alone still holds.
            page.clickDateInput("2025-05-05", "2030-01-01", null);
            idle();
            dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            assertEquals("2030-01-01", day.format(dialog.getDatePicker().getMinDate()));
            // 2025-05-05 lies before the only limit given, so confirming sends the minimum.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("input 2030-01-01", lastEvent());
        } finally {
            // The default zone is JVM-wide, so it is restored for the tests that run later.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void selectPopupReturnsThePickedOptions() {
        String[] items = {"Fruit", "Apple", "Pear", "Plum"};
        // The type codes go to the page as they stand. The true argument gives a list where
        // several rows stay checked, and row 1 starts checked.
        int[] types = {2, 0, 1, 0};
        page.clickSelect(items, types, true, 1);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        assertTrue(list.isItemChecked(1));
        // The checked row's mark and an unchecked row's differ in colour.
        assertNotEquals(markColor(list, 1), markColor(list, 3));
        // With the flag true, the click adds row 3 to row 1 and nothing is sent until OK, which
        // answers with every checked index.
        shadowOf(list).performItemClick(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("select 1 3", lastEvent());

        page.clickSelect(items, types, false, 1);
        idle();
        list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // With the flag false, a single click answers the page at once, with no button press.
        shadowOf(list).performItemClick(3);
        idle();
        assertEquals("select 3", lastEvent());
    }

    private static int markColor(ListView list, int row) {
        // Takes the row's check mark in its current state, which must be a GradientDrawable or the
        // cast fails. getChildAt counts visible rows, so it matches the adapter position only
        // while the list is unscrolled.
        Drawable mark = ((CheckedTextView) list.getChildAt(row)).getCheckMarkDrawable().getCurrent();
        return ((GradientDrawable) mark).getColor().getDefaultColor();
    }

    private static ListView findList(View view) {
        // Searches depth first and returns the first ListView it meets, or null when the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}

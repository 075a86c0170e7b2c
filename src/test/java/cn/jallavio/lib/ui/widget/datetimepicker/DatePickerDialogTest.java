/*
 * Drives DatePickerDialog and its DateTimePicker wheels under Robolectric. It checks month-length
 * and bound clamping as columns move, the confirm and cancel callbacks, and the title, column and
 * wrap settings. Before each test the dialog is shown with a minimum, a maximum and a default
 * between them, and the shown date text is read back to check the chosen time.
 */
package cn.jallavio.lib.ui.widget.datetimepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.jallavio.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogTest {

    private final List<Object> results = new ArrayList<>();
    private DatePickerDialog picker;
    private Dialog dialog;
    private DateTimePicker wheels;

    /**
     * Takes a 1-based month; clear zeroes the milliseconds, so the times compare exactly with the
     * dialog's result.
     */
    private static long time(int year, int month, int day, int hour, int min, int sec) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, min, sec);
        return calendar.getTimeInMillis();
    }

    @Before
    public void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new DatePickerDialog(activity)
                .setMinTime(time(2020, 3, 10, 8, 30, 0))
                .setMaxTime(time(2024, 10, 20, 18, 0, 0))
                .setDefaultTime(time(2021, 1, 31, 12, 0, 0))
                .setTitle("When")
                .setDataTimeFormat("yyyy-MM-dd HH:mm:ss")
                .setOnConfirmListener("OK", time -> {
                    results.add(time);
                    return Unit.INSTANCE;
                })
                .setOnCancelListener("Cancel", () -> {
                    results.add("cancel");
                    return Unit.INSTANCE;
                })
                .show();
        // Lets the dialog finish showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        wheels = dialog.findViewById(R.id.dateTimePicker);
    }

    private NumberPicker column(int index) {
        // Each column's wheel is its first child, ahead of its label.
        return (NumberPicker) ((ViewGroup) wheels.getChildAt(index)).getChildAt(0);
    }

    /** As the user moving a column to the value. */
    private void move(int index, int value) {
        NumberPicker column = column(index);
        // Calls the wheel's listener directly, which runs DateTimePicker's clamping as a real
        // scroll would.
        shadowOf(column).getOnValueChangeListener().onValueChange(column, column.getValue(), value);
    }

    private String date() {
        return ((TextView) dialog.findViewById(R.id.dateTv)).getText().toString();
    }

    @Test
    public void pickAndConfirm() {
        assertTrue(dialog.isShowing());
        assertEquals("When", ((TextView) dialog.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("2021-01-31 12:00:00", date());

        // February of a leap year has 29 days, of another 28
        move(1, 2);
        // Day 31 does not exist in February of a non-leap year, so it drops to 28.
        assertEquals("2021-02-28 12:00:00", date());
        move(0, 2024);
        // Moving to a leap year raises the top of the day column to 29.
        assertEquals(29, column(2).getMaxValue());
        move(2, 29);
        assertEquals("2024-02-29 12:00:00", date());

        // At the last year, no month after the maximum's; a time past it is brought back
        assertEquals(10, column(1).getMaxValue());
        move(1, 10);
        move(2, 25);
        // Day 25 of the maximum's month is past the maximum, so the whole time, hour included,
        // becomes the maximum.
        assertEquals("2024-10-20 18:00:00", date());
        assertEquals(20, column(2).getMaxValue());

        // At the first year, no month before the minimum's
        move(0, 2020);
        // Only the month column is limited from below; its top returns to 12 since the year is no
        // longer the maximum's.
        assertEquals(3, column(1).getMinValue());
        assertEquals(12, column(1).getMaxValue());
        move(1, 3);
        // Day 1 is before the minimum's day, so the time becomes the minimum, with its hour and
        // minutes.
        move(2, 1);
        assertEquals("2020-03-10 08:30:00", date());

        dialog.findViewById(R.id.confirmTv).performClick();
        assertFalse(dialog.isShowing());
        // Confirm closes the dialog and passes the clamped time once.
        assertEquals(List.of(time(2020, 3, 10, 8, 30, 0)), results);
    }

    @Test
    public void cancelAndSettings() {
        // An empty title hides the title view, and only the date columns stay visible.
        picker.setTitle("").setDisplayType(0, 1, 2).setWheel(false);
        assertEquals(View.GONE, dialog.findViewById(R.id.titleTv).getVisibility());
        assertEquals(View.VISIBLE, wheels.getChildAt(2).getVisibility());
        assertEquals(View.GONE, wheels.getChildAt(3).getVisibility());
        assertFalse(column(2).getWrapSelectorWheel());
        // Wrapping is switched on each call, and the day column follows each setting.
        picker.setWheel(true);
        assertTrue(column(2).getWrapSelectorWheel());

        dialog.findViewById(R.id.cancelTv).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and calls only the cancel callback.
        assertEquals(List.of("cancel"), results);
    }
}

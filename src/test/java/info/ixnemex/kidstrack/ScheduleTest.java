/*
 * Robolectric tests of the schedule. They cover storage through KTScheduleItem.saveList and
 * loadList, the list and form screens, and the pure rules for conflicts and time-of-week matching.
 * item() always builds an item with interval 0. rows() populates the ListView so row views exist
 * before a test reads them. The time-of-week test fixes the default zone to UTC and restores it in
 * finally.
 */
package info.ixnemex.kidstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11 to 13, and the schedule's rules. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    final Application app = RuntimeEnvironment.getApplication();

    static KTScheduleItem item(long id, int dow, int fromHH, int fromMM, int toHH, int toMM) {
        return new KTScheduleItem(id, dow, fromHH, fromMM, toHH, toMM, 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ListView rows(ScheduleListActivity list) {
        ListView view = list.findViewById(R.id.scheduleListView);
        // Without populateItems the ListView has no child views under Robolectric, so getChildAt
        // would return null.
        shadowOf(view).populateItems();
        return view;
    }

    @Test
    public void listShowsRowsMarksConflictsAndDeletes() {
        // Both items fall on day 1 (Monday), and 08:00-09:00 lies inside 07:30-20:30, so the two
        // rows conflict.
        List<KTScheduleItem> saved = new ArrayList<>(Arrays.asList(item(100, 1, 7, 30, 20, 30), item(200, 1, 8, 0, 9, 0)));
        saved.get(1).mInterval = 1;
        KTScheduleItem.saveList(app, saved);
        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        ListView view = rows(list);

        TextView day = view.getChildAt(0).findViewById(R.id.scheduleItemTextView1);
        assertEquals("Monday", day.getText().toString());
        // The day text stays black, while the conflicting row's times below turn red.
        assertEquals(Color.BLACK, day.getCurrentTextColor());
        TextView times = view.getChildAt(1).findViewById(R.id.scheduleItemTextView2);
        assertEquals("08:00 - 09:00 ", times.getText().toString());
        assertEquals(Color.RED, times.getCurrentTextColor());
        assertEquals("Frequent (every minute)", ((TextView) view.getChildAt(1).findViewById(R.id.scheduledItemTextInterval)).getText().toString());

        view.getChildAt(0).findViewById(R.id.textViewDelete).performClick();
        List<KTScheduleItem> left = KTScheduleItem.loadList(app, true);
        assertEquals(1, left.size());
        assertEquals(200, left.get(0).mId);
        // After item 100 is deleted, item 200 conflicts with nothing, so its times go back to
        // black.
        assertEquals(Color.BLACK, ((TextView) rows(list).getChildAt(0).findViewById(R.id.scheduleItemTextView2)).getCurrentTextColor());
    }

    @Test
    public void formAddsAndEditsItems() {
        KTScheduleItem.saveList(app, new ArrayList<>(Arrays.asList(item(100, 1, 7, 30, 20, 30), item(101, 1, 21, 0, 22, 0))));
        // A running service lets the test check that a save from the form reaches the service's
        // mScheduleItems.
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class).create();
        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();

        shadowOf(list).clickMenuItem(R.id.action_schedule_add);
        Intent add = shadowOf(app).getNextStartedActivity();
        ScheduleItemForm form = Robolectric.buildActivity(ScheduleItemForm.class, add).setup().get();
        // A new form with no day chosen shows the select-day message instead of saving.
        assertEquals(app.getString(R.string.please_select_dow_msg), text(form, R.id.textViewErrorMessage));

        // Monday 08:00-18:00 meets the first item, 07:00-23:00 both
        ((Spinner) form.findViewById(R.id.spinnerDOW)).setSelection(2);
        // Idling lets the spinner's selection listener run and re-check the form.
        idle();
        assertEquals(app.getString(R.string.conflict), text(form, R.id.textViewErrorMessage));
        setTime(form, R.id.buttonFrom, 7, 0);
        setTime(form, R.id.buttonTo, 23, 0);
        // With more than one conflict, the message adds the count in parentheses; with one it uses
        // the singular string.
        assertEquals(app.getString(R.string.conflicts) + " (2)", text(form, R.id.textViewErrorMessage));
        // A conflicting form is not saved, so storage still holds the two original items.
        assertEquals(2, KTScheduleItem.loadList(app, true).size());

        // Saturday: To before From becomes midnight; saved, and the running service reloads it
        ((Spinner) form.findViewById(R.id.spinnerDOW)).setSelection(7);
        idle();
        setTime(form, R.id.buttonFrom, 22, 30);
        setTime(form, R.id.buttonTo, 2, 0);
        // Asking for 02:00 after a 22:30 start stores 00:00, so the Saturday slot ends at
        // midnight.
        assertEquals("00:00", ((Button) form.findViewById(R.id.buttonTo)).getText().toString());
        assertEquals("", text(form, R.id.textViewErrorMessage));
        assertEquals(3, KTScheduleItem.loadList(app, true).size());
        // The running service already holds the three items without being restarted.
        assertEquals(3, service.get().mScheduleItems.size());
        service.destroy();

        // a row click edits that row's item
        list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        // Position 1 is the second stored item, 21:00-22:00, because items load in sorted order
        // after 07:30-20:30.
        rows(list).performItemClick(null, 1, 1);
        form = Robolectric.buildActivity(ScheduleItemForm.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("21:00", ((Button) form.findViewById(R.id.buttonFrom)).getText().toString());
        ((Spinner) form.findViewById(R.id.spinnerInterval)).setSelection(2);
        idle();
        // Choosing interval index 2 saves INTERVAL_OFF at once, with no separate save step.
        assertEquals(KTScheduleItem.INTERVAL_OFF, KTScheduleItem.loadList(app, true).get(1).mInterval);
    }

    /**
     * Clicks the button to open its time picker, sets the time, presses OK and idles so the form
     * has re-checked before the caller asserts.
     */
    static void setTime(ScheduleItemForm form, int button, int hour, int minute) {
        form.findViewById(button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void resetRestoresTheDefaultSchedule() {
        // A single day-0 item that the reset must replace.
        KTScheduleItem.saveList(app, new ArrayList<>(Arrays.asList(item(1, 0, 8, 0, 9, 0))));
        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_schedule_reset);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.resetScheduleConfirm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<KTScheduleItem> saved = KTScheduleItem.loadList(app, true);
        assertEquals(5, saved.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, saved.get(i).mDayOfWeek);
            // The default schedule is five items, days 1 to 5, each 07:30-20:30.
            assertEquals("07:30 - 20:30", saved.get(i).getFromTime(app) + " - " + saved.get(i).getToTime(app));
        }
        assertEquals(5, rows(list).getChildCount());
    }

    static int conflicts(KTScheduleItem a, KTScheduleItem b) {
        return a.findConflicts(Arrays.asList(b), -1, 1).size();
    }

    @Test
    public void findConflictsRules() {
        KTScheduleItem range = item(1, 1, 8, 0, 12, 0);
        assertEquals(1, conflicts(item(2, 1, 10, 0, 10, 0), item(3, 1, 10, 0, 10, 0)));   // same point
        assertEquals(1, conflicts(range, item(2, 1, 10, 0, 10, 0)));                      // point inside
        assertEquals(1, conflicts(item(2, 1, 10, 0, 10, 0), range));
        assertEquals(0, conflicts(range, item(2, 1, 8, 0, 8, 0)));                        // point on the edge
        assertEquals(1, conflicts(range, item(2, 1, 11, 0, 13, 0)));                      // overlap
        assertEquals(1, conflicts(range, item(2, 1, 9, 0, 10, 0)));                       // inside
        assertEquals(0, conflicts(range, item(2, 1, 12, 0, 13, 0)));                      // touching
        // Day 1 22:00-02:00 runs into day 2 and overlaps day-2 01:00-03:00.
        assertEquals(1, conflicts(item(2, 1, 22, 0, 2, 0), item(3, 2, 1, 0, 3, 0)));      // over midnight
        // Passing 1 as the second argument skips the list item whose id is 1, even though its
        // times lie inside.
        assertEquals(0, range.findConflicts(Arrays.asList(item(1, 1, 9, 0, 10, 0)), 1, 1).size());   // self skipped
        assertEquals(0, range.findConflicts(Arrays.asList(item(2, 1, 9, 0, 10, 0)), -1, 0).size());
    }

    @Test
    public void scheduleMatchesTheTimeOfWeek() {
        TimeZone zone = TimeZone.getDefault();
        // Fixing the zone to UTC makes the time of week depend only on the timestamp.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            long monday10 = 4 * 86400 + 10 * 3600;   // 1970-01-05 was a Monday
            // Epoch day 4 plus 10 hours is Monday 10:00, which gives 1 day plus 10 hours, so the
            // week is counted from Sunday as day 0.
            assertEquals(86400 + 10 * 3600, KTScheduleItem.timestampToTimeOfWeek(monday10));
            List<KTScheduleItem> list = KTScheduleItem.createDefaultList();
            assertTrue(KTScheduleItem.isOnSchedule(list, monday10));
            // Monday 21:00 is past the default 20:30 end.
            assertFalse(KTScheduleItem.isOnSchedule(list, monday10 + 11 * 3600));
            // At Monday 21:00 the next match is index 1, the item that follows Monday's in the
            // default list.
            assertEquals(1, KTScheduleItem.findCurrentOrNextMatch(list, 86400 + 21 * 3600));
            // From Saturday 00:00 no later item in the week matches, and -1 comes back rather than
            // a wrap to Monday's item.
            assertEquals(-1, KTScheduleItem.findCurrentOrNextMatch(list, 6 * 86400));
            // Sunday 10:00 is outside the weekday defaults.
            assertFalse(KTScheduleItem.isOnSchedule(list, monday10 - 86400));
            assertFalse(KTScheduleItem.isOnSchedule(new ArrayList<KTScheduleItem>(), monday10));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void saveListSortsAndLoadListReadsItBack() {
        // Empty storage loads as an empty list, not null.
        assertEquals(0, KTScheduleItem.loadList(app, true).size());
        KTScheduleItem.saveList(app, new ArrayList<>(Arrays.asList(
            new KTScheduleItem(7, 3, 9, 15, 17, 45, 1), new KTScheduleItem(8, 0, 22, 0, 6, 0, KTScheduleItem.INTERVAL_OFF))));
        List<KTScheduleItem> loaded = KTScheduleItem.loadList(app, true);
        assertEquals(2, loaded.size());
        KTScheduleItem a = loaded.get(0), b = loaded.get(1);
        assertEquals(Arrays.asList(8L, 0, 22, 0, 6, 0, KTScheduleItem.INTERVAL_OFF),
            Arrays.<Object>asList(a.mId, a.mDayOfWeek, a.mFromHH, a.mFromMM, a.mToHH, a.mToMM, a.mInterval));
        // The day-0 item comes back first although it was saved second, so saveList sorts by day;
        // its 22:00-06:00 times are kept as stored.
        assertEquals(Arrays.asList(7L, 3, 9, 15, 17, 45, 1),
            Arrays.<Object>asList(b.mId, b.mDayOfWeek, b.mFromHH, b.mFromMM, b.mToHH, b.mToMM, b.mInterval));
    }
}

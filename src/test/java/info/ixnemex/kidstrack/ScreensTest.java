/*
 * Robolectric tests of the Settings and About screens. They check the stored frequency values and
 * the schedule entry in Settings. They also check that the About text follows
 * TrackerService.mLastConnection when a connection is made on another thread. The static
 * connection field is cleared at the start and end so that other tests do not see a stale value.
 */
package info.ixnemex.kidstrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 9 and 10: Settings and About. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSetTheFrequencyAndOpenTheSchedule() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference frequency = (ListPreference) fragment.findPreference("update_frequency");
        // The three stored frequency codes; index 2 stores "999999".
        assertArrayEquals(new CharSequence[] {"0", "1", "999999"}, frequency.getEntryValues());
        frequency.setValueIndex(2);
        assertEquals("999999", MainActivity.loadPref(app, "update_frequency"));

        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Position 1 in the preference list is the entry that opens the schedule list.
        list.performItemClick(null, 1, 1);
        assertEquals(ScheduleListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheLastConnectionAndFollowsIt() throws Exception {
        // The field is static and shared by every test, so it is cleared to start the screen from
        // no connection.
        TrackerService.mLastConnection = null;
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        TextView text = controller.get().findViewById(R.id.aboutText);
        assertTrue(text.getText().toString().contains("Version: " + MainActivity.VERSION));

        // a connection made on another thread shows once the UI thread runs
        Thread thread = new Thread(new Runnable() {
            public void run() {
                TrackerService.mLastConnection = new KTUrlConnection();
                // Nothing listens on loopback port 1, so the test expects this connection to end
                // in CONNECT_FAILED.
                TrackerService.mLastConnection.connect("http://127.0.0.1:1/live/tracker_update.php");
            }
        });
        thread.start();
        // Joining ensures the connection attempt has finished before the main looper is idled.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text.getText().toString().contains("Status: CONNECT_FAILED"));

        controller.pause().stop().destroy();
        TrackerService.mLastConnection.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // Once destroyed, the screen is no longer registered, so finish must not change the status
        // already shown.
        assertTrue(text.getText().toString().contains("Status: CONNECT_FAILED"));
        // Clearing the field again leaves no connection for later tests.
        TrackerService.mLastConnection = null;
    }
}

/*
 * Starts TrackerServer from stubs as a separate JVM on a free local port, points the app's
 * server_url at it, and drives MainActivity and TrackerService through Robolectric. The fixes are
 * fed in through the shadow LocationManager. Because sends complete asynchronously, the test polls
 * the "cnt" preference and the status text, pumping the main looper as it waits. The first test
 * walks through start, send throttling, schedule override, failure reporting and stop. The second
 * checks KTUrlConnection's status and error text on each path.
 */
package info.ixnemex.kidstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 2, 3, 14 and 15 and KTUrlConnection's error paths, against stubs/TrackerServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * These are shared by both tests; the server lives from before the first test until after the
     * last.
     */
    static Process server;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the child
        // process can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the single-file source with the current JDK's java; the error stream is merged, so
        // output from a failed start also ends the wait below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackerServer.java", "" + port)
            .redirectErrorStream(true).start();
        // it prints one line once it listens
        server.getInputStream().read();
    }

    @AfterClass
    public static void stopServer() {
        // Killing the child frees the port and discards every fix it stored.
        server.destroy();
    }

    static String base() {
        // The URL ends in "/live/" so endpoint names can be appended directly.
        return "http://127.0.0.1:" + port + "/live/";
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times at 20 ms, about 10 s in all, idling the main looper each time so
        // results posted to it land; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /* a GPS fix of the given time, handed to the listeners on the main looper */
    static void deliver(LocationManager locationManager, long time) {
        // Latitude, longitude and accuracy are fixed and only the time varies, so the service's
        // decision to send depends on time alone; the count at the share check looks for
        // "lat":48.1.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);
        location.setLongitude(17.1);
        location.setAccuracy(12);
        location.setTime(time);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tracksToTheServerAndFollowsTheSchedule() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // This is saved before the activity is built so that sends go to the local server.
        MainActivity.savePref(app, "server_url", base());
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        main.findViewById(R.id.buttonTrack).performClick();
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The click only records a start request in the shadow; the service is created by hand
        // here.
        ServiceController<TrackerService> controller = Robolectric.buildService(TrackerService.class).create();
        TrackerService service = controller.get();
        assertTrue(MainActivity.loadPrefBool(app, "service_started"));
        assertFalse(main.findViewById(R.id.buttonTrack).isEnabled());
        assertTrue(main.findViewById(R.id.buttonStopTracking).isEnabled());
        LocationManager locationManager = app.getSystemService(LocationManager.class);

        // This is real current time, so the time of week computed later falls in the schedule slot
        // that is current now.
        long t = System.currentTimeMillis();
        deliver(locationManager, t);
        waitFor(() -> "1".equals(MainActivity.loadPref(app, "cnt")));
        deliver(locationManager, t + 60 * 1000);   // within 5 minutes: not sent
        // This fix is 6 minutes after the last one sent at t, past the 5-minute interval, so cnt
        // reaches 2.
        deliver(locationManager, t + 6 * 60 * 1000);
        waitFor(() -> "2".equals(MainActivity.loadPref(app, "cnt")));
        assertEquals(app.getString(R.string.msgSent), ((TextView) main.findViewById(R.id.status)).getText().toString());

        // the share link's id and pin1 read both fixes back
        main.findViewById(R.id.buttonShare).performClick();
        // The started activity carries the actual send intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri link = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT));
        String fixes = get(base() + "tracker_live_map.php?id=" + link.getQueryParameter("id") + "&pin1=" + link.getQueryParameter("pin1"));
        // Two matches split the text into 3 pieces, so 3 - 1 = 2; this also shows the fix at t+60
        // s was never posted.
        assertEquals(2, fixes.split("\"lat\":48.1").length - 1);

        // frequent updates: a minute is enough
        MainActivity.savePref(app, "update_frequency", "1");
        // This is one minute and 1 ms after the fix sent at t+6 min, so it clears the new
        // one-minute interval whether or not the check is strict.
        deliver(locationManager, t + 7 * 60 * 1000 + 1);
        waitFor(() -> "3".equals(MainActivity.loadPref(app, "cnt")));

        // the schedule's current slot, sending off, wins over the setting once reconfigured
        long tow = KTScheduleItem.timestampToTimeOfWeek(t / 1000);
        int hour = (int) (tow % 86400 / 3600);
        KTScheduleItem.saveList(app, Arrays.asList(new KTScheduleItem(1, (int) (tow / 86400), hour, 0, (hour + 1) % 24, 59, KTScheduleItem.INTERVAL_OFF)));
        TrackerService.reconfigure();
        deliver(locationManager, t + 20 * 60 * 1000);
        // The last sent time is still that of the t+7 min fix, although 13 minutes is past the
        // one-minute setting, so the OFF slot held.
        assertEquals(t + 7 * 60 * 1000 + 1, service.mLastSentTs);
        // Clearing the schedule keeps the OFF slot from blocking the failure check below.
        KTScheduleItem.saveList(app, Arrays.<KTScheduleItem>asList());
        TrackerService.reconfigure();

        // a server that is gone: the status line and About tell
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Port 1 is expected to have nothing listening, so the connection is refused.
        MainActivity.savePref(app, "server_url", "http://127.0.0.1:1/live/");
        // This fix is 23 minutes after the last one sent, so a send is attempted.
        deliver(locationManager, t + 30 * 60 * 1000);
        waitFor(() -> app.getString(R.string.msgSendFailed).equals(((TextView) main.findViewById(R.id.status)).getText().toString()));
        // A failed send leaves the counter at 3.
        assertEquals("3", MainActivity.loadPref(app, "cnt"));
        String shown = ((TextView) about.findViewById(R.id.aboutText)).getText().toString();
        assertTrue(shown, shown.contains("cannot connect") && shown.contains("127.0.0.1:1/live/tracker_update.php"));

        main.findViewById(R.id.buttonStopTracking).performClick();
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MainActivity.loadPrefBool(app, "service_started"));
        // The stop click only records the request; destroying the controller is what runs the
        // service's onDestroy.
        controller.destroy();
        assertFalse(TrackerService.isRunning());
        assertTrue(main.findViewById(R.id.buttonTrack).isEnabled());
    }

    @Test
    public void connectionErrorPaths() {
        KTUrlConnection conn = new KTUrlConnection();
        // On a connection that was never connected, send records the error and receive returns
        // null.
        conn.send("{}");
        assertEquals("send failed: not connected", conn.getError());
        assertNull(conn.receive());

        // the stand-in refuses a fix with no id
        conn.connect(base() + "tracker_update.php");
        assertEquals(KTUrlConnection.Status.CONNECTED, conn.getStatus());
        // "{}" has no id or pin1, so TrackerServer answers 400.
        conn.send("{}");
        assertEquals(KTUrlConnection.Status.SENDING_FAILED, conn.getStatus());
        assertTrue(conn.getError(), conn.getError().contains("server reported 400"));

        // Reusing the same object against a dead port replaces CONNECTED with CONNECT_FAILED.
        conn.connect("http://127.0.0.1:1/live/tracker_update.php");
        assertEquals(KTUrlConnection.Status.CONNECT_FAILED, conn.getStatus());
        assertTrue(conn.getError(), conn.getError().startsWith("cannot connect"));
    }

    static String get(String url) throws Exception {
        // openStream throws for a 4xx answer, so a wrong id or pin1 fails the test here instead of
        // returning an error body.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

/*
 * Robolectric tests of the main screen, launched with the launcher intent. Each test seeds
 * preferences or shadowed platform state, launches the screen, and then reads views, the latest
 * alert dialog or toast, or the next started activity. Tests that look for dialogs reset
 * ShadowAlertDialog before each launch, so a dialog left over from an earlier launch is not
 * mistaken for a new one.
 */
package info.ixnemex.kidstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 4 to 8: the main screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Idling runs work posted to the main looper during setup, such as showing dialogs, before
        // any assertion reads the result.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling applies the click's effects, such as a started activity or a toast, before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startMakesAndKeepsIdAndPin() {
        ShadowBuild.setManufacturer("Acme");
        // The old frequent_updates flag, set to true, is expected to turn into update_frequency
        // "1" on launch.
        MainActivity.savePrefBool(app, "frequent_updates", true);
        MainActivity main = launch();

        assertEquals("1", MainActivity.loadPref(app, "update_frequency"));
        String id = text(main, R.id.deviceId);
        String pin = text(main, R.id.pin);
        // The id is the manufacturer, a dot and 14 upper-case alphanumeric characters; the pin is
        // 20 such characters.
        assertTrue(id, id.matches("Acme\\.[0-9A-Z]{14}"));
        assertTrue(pin, pin.matches("[0-9A-Z]{20}"));
        assertEquals("", text(main, R.id.status));
        assertTrue(main.findViewById(R.id.buttonTrack).isEnabled());
        assertFalse(main.findViewById(R.id.buttonStopTracking).isEnabled());

        // A second launch must reuse the stored id and pin rather than generate new ones.
        MainActivity again = launch();
        assertEquals(id, text(again, R.id.deviceId));
        assertEquals(pin, text(again, R.id.pin));
    }

    @Test
    public void fixPreferencesConvertsTheOldFlagOnce() {
        MainActivity.fixPreferences(app);
        // With the old flag unset, conversion yields "0"; once update_frequency has a value, a
        // later call with the flag set leaves it unchanged.
        assertEquals("0", MainActivity.loadPref(app, "update_frequency"));
        MainActivity.savePref(app, "update_frequency", "999999");
        MainActivity.savePrefBool(app, "frequent_updates", true);
        MainActivity.fixPreferences(app);
        assertEquals("999999", MainActivity.loadPref(app, "update_frequency"));
    }

    @Test
    public void regeneratedIdTakesTheManufacturerPrefix() {
        // Non-alphanumeric characters are dropped ("Ab-Cd 12" gives "AbCd12"), long names are cut
        // to 10 characters, and both "X!" and null fall back to "android".
        String[][] cases = {{"Ab-Cd 12", "AbCd12."}, {"VeryLongManufacturer", "VeryLongMa."}, {"X!", "android."}, {null, "android."}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            MainActivity.regenerateDeviceIdAndPin(app);
            String id = MainActivity.loadPref(app, "device_id");
            // Only the prefix is compared, because the 14-character tail is random.
            assertEquals(c[1] + id.substring(c[1].length()), id);
            assertEquals(c[1].length() + 14, id.length());
        }
    }

    @Test
    public void locationCheckTellsWhatIsOff() {
        PackageManager pm = app.getPackageManager();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // has network, network on, has GPS, GPS on, message
        Object[][] cases = {
            {true, false, true, true, R.string.msgPleaseEnableNetwork},
            {true, true, true, false, R.string.msgPleaseEnableGPS},
            {true, false, true, false, R.string.msgPleaseEnable},
            {false, false, false, false, R.string.msgNoGeolocation},
            {true, true, true, true, null}};
        // Each case sets both location features and both providers, then launches and expects the
        // listed warning, or no dialog when everything is on.
        for (Object[] c : cases) {
            shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, (Boolean) c[0]);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, (Boolean) c[1]);
            shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, (Boolean) c[2]);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, (Boolean) c[3]);
            // Clearing loc_warn_shown lets the warning appear on every launch, and the dialog
            // reset makes the last case read as null.
            MainActivity.savePref(app, "loc_warn_shown", "");
            ShadowAlertDialog.reset();
            launch();
            assertEquals(c[4] == null ? null : app.getString((Integer) c[4]), dialogMessage());
        }

        // once per VERSION; Yes opens the location settings
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity.savePref(app, "loc_warn_shown", "");
        launch();
        clickYes();
        // Pressing Yes on the warning must open the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowAlertDialog.reset();
        launch();
        // The warning has now been shown for this VERSION, so the next launch stays silent even
        // with GPS still off.
        assertNull(dialogMessage());
    }

    @Test
    public void ratePromptAfterAWeekAndMoreThan600Fixes() {
        // Marking the warning as shown for this version leaves the rate prompt as the only dialog
        // that can appear.
        MainActivity.savePref(app, "loc_warn_shown", MainActivity.VERSION);
        long day = 24 * 60 * 60 * 1000L;
        MainActivity.savePref(app, "inst_date", "" + (System.currentTimeMillis() - 6 * day));
        MainActivity.savePref(app, "cnt", "601");
        launch();
        // Six days with 601 fixes is too soon to prompt.
        assertNull(dialogMessage());
        MainActivity.savePref(app, "inst_date", "" + (System.currentTimeMillis() - 8 * day));
        MainActivity.savePref(app, "cnt", "600");
        launch();
        // Eight days with exactly 600 fixes is still too few, so prompting needs more than 600
        // fixes.
        assertNull(dialogMessage());

        MainActivity.savePref(app, "cnt", "601");
        launch();
        assertEquals(app.getString(R.string.msgPromtToRate), dialogMessage());
        clickYes();
        // Yes opens the store page for this package through a market: URI.
        assertEquals("market://details?id=info.ixnemex.kidstrack", shadowOf(app).getNextStartedActivity().getDataString());

        // no store to open: a toast; and the prompt came only once
        shadowOf(app).checkActivities(true);
        clickYes();
        assertEquals(app.getString(R.string.msgCannotLaunchMarket), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.reset();
        launch();
        // After being shown once, the rate prompt does not return on the next launch.
        assertNull(dialogMessage());
    }

    @Test
    public void shareSendsTheLiveMapLink() {
        MainActivity.savePref(app, "device_id", "Acme.ABC");
        MainActivity.savePref(app, "pin", "abc");
        launch().findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // pin1 is Utils.md5 of the pin "abc", the same form the tracker posts to the server.
        assertEquals(MainActivity.SERVER_URL + "tracker_live_map.php?id=Acme.ABC&pin1=900150983cd24fb0d6963f7d28e17f72",
            send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuRegeneratesLinkOnlyWhileStoppedAndOpensScreens() {
        MainActivity main = launch();
        String id = text(main, R.id.deviceId);
        // Creating the service makes TrackerService.isRunning true, so regeneration must be
        // refused and the id kept.
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class).create();
        shadowOf(main).clickMenuItem(R.id.action_regenerate_link);
        assertEquals(app.getString(R.string.msgPleaseStopTheTracker), ShadowToast.getTextOfLatestToast());
        assertEquals(id, text(main, R.id.deviceId));
        // Destroying the service clears its instance, so the next regeneration attempt goes
        // through.
        service.destroy();

        shadowOf(main).clickMenuItem(R.id.action_regenerate_link);
        assertEquals(app.getString(R.string.msgLinkGenerated), ShadowToast.getTextOfLatestToast());
        assertNotEquals(id, text(main, R.id.deviceId));
        // The screen must show the newly stored pin, not the old one.
        assertEquals(MainActivity.loadPref(app, "pin"), text(main, R.id.pin));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

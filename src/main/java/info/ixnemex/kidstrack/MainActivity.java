/*
 * Runs the tracker's main screen: on first start it creates a random device id and PIN and keeps
 * them in the default shared preferences, which the static save and load helpers here read and
 * write for the rest of the app too. The Track and Stop buttons write the wanted state to
 * "service_started" and then call TrackerService.ensureStartedOrStopped, and uiUpdate redraws the
 * status text and button states from TrackerService. The share button builds a live-map link from
 * the id and a hash of the PIN. A location-settings warning is shown once per app version, and a
 * rating prompt is shown once after a week of use.
 */
package info.ixnemex.kidstrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * Main activity
 * Shows the device id and pin, starts and stops tracking, checks location settings.
 */
public class MainActivity extends AppCompatActivity {
    public static final String TAG = "KT03MainActivity";

    /* version of the app - used to remember the location warning */
    public final static String VERSION = "1.2.4";
    /* main server url - used for url sharing */
    public final static String SERVER_URL = "https://www.tracker-site.example/live/";
    /* plain http variant of the server url */
    public final static String SERVER_URL_HTTP = "http://www.tracker-site.example/live/";

    /**
     * Set in onCreate only after the task-root check, so a copy of this activity that finishes at
     * once never replaces it; getInstance returns this field.
     */
    private static MainActivity mInstance;

    /**
     * Cached copies of the "device_id" and "pin" preferences, used by the share link and refreshed
     * whenever the pair is regenerated.
     */
    String mDeviceId;
    String mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* if it is not the root activity of the task, just finish it */
        if (!isTaskRoot()) {
            // Returning here skips everything below, including setting mInstance and
            // setContentView, so the instance already at the root stays the one that getInstance
            // returns.
            Log.d(TAG, "Main Activity is not the root. Finishing Main Activity instead of launching.");
            finish();
            return;
        }

        /* migrate the old frequent_updates preference */
        fixPreferences(this);
        /* set mInstance to current activity */
        MainActivity.mInstance = this;

        // Must come before any findViewById below and before uiUpdate, which look up views in this
        // layout.
        setContentView(R.layout.activity_main);

        /* load device id and pin, generate them if missing */
        mDeviceId = loadPref(this, "device_id");
        // loadPref gives an empty string for a missing key, so a first run falls into the branch
        // below and gets a new pair.
        mPin = loadPref(this, "pin");

        if (TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(mPin)) {
            // The pair is written to preferences and then read back, so the fields always match
            // what is stored.
            regenerateDeviceIdAndPin(this);
            mDeviceId = loadPref(this, "device_id");
            mPin = loadPref(this, "pin");
        }

        // Called after the id and PIN exist, so a service started here already has them in
        // preferences.
        TrackerService.ensureStartedOrStopped(this);

        ((TextView) findViewById(R.id.deviceId)).setText(mDeviceId);
        ((TextView) findViewById(R.id.pin)).setText(mPin);

        uiUpdate();

        // "loc_warn_shown" holds the VERSION for which a warning was last shown, so a new VERSION
        // shows the check again; it is only written when a warning is actually shown.
        if (!loadPref(this, "loc_warn_shown").equals(VERSION))
            checkLocationSubsystem();

        /* rate it dialog */
        long inst_date = 0;
        // Both values start at 0, and a missing or non-numeric preference makes parseLong throw,
        // which the empty catch turns into that 0.
        long cnt = 0;
        try {
            inst_date = Long.parseLong(loadPref(this, "inst_date"));
        } catch(Exception e) {
        }

        // The first start with no stored date records the current time, so the week below is
        // counted from that start.
        if (inst_date == 0) {
            inst_date = System.currentTimeMillis();
            savePref(this, "inst_date", "" + inst_date);
        }

        try {
            cnt = Long.parseLong(loadPref(this, "cnt"));
        } catch(Exception e) {
        }

        // 1000*60*60*24*7 is 604,800,000 ms (7 days), which still fits in an int before being
        // added to the long; the prompt needs both a week since install and a "cnt" above 600.
        if (System.currentTimeMillis() > inst_date + 1000*60*60*24*7 && cnt > 600) {
            Log.d(TAG, "loadPref rate_it_shown:" + loadPref(this, "rate_it_shown"));
            // Marked "yes" right after the dialog is shown, whatever button is pressed, so the
            // prompt appears at most once.
            if (!loadPref(this, "rate_it_shown").equals("yes")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.msgPromtToRate)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            final String appPackageName = getApplicationContext().getPackageName();
                            try {
                                // Opens the app's page in an installed store app through the
                                // market: scheme; if no activity can handle it, the catch shows a
                                // toast instead of crashing.
                                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);

                            } catch (Exception anfe) {
                                Toast.makeText(getBaseContext(), getString(R.string.msgCannotLaunchMarket), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });

                final AlertDialog alert = builder.create();
                alert.show();

                savePref(this, "rate_it_shown", "yes");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so button states follow changes made while the
        // activity was in the background.
        uiUpdate();
    }

    /**
     * check for location subsystem status
     */
    private void checkLocationSubsystem() {
        // Flags start false, so a missing LocationManager or PackageManager leaves every flag
        // false and leads to the "no geolocation" message below.
        LocationManager locationManager = null;
        PackageManager packageManager = null;
        boolean hasGps = false;
        boolean hasNetwork = false;
        boolean networkEnabled = false;
        boolean gpsEnabled = false;

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        packageManager = getPackageManager();
        if (locationManager != null && packageManager != null) {
            hasGps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
            hasNetwork = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);

            if (hasNetwork) {
                networkEnabled = TrackerService.isProviderEnabled(this, LocationManager.NETWORK_PROVIDER);
            }
            if (hasGps) {
                gpsEnabled = TrackerService.isProviderEnabled(this, LocationManager.GPS_PROVIDER);
            }
        }

        String message = "";
        // Cases in order: with both features, network off and GPS on asks for network; GPS off and
        // network on (or no network feature) asks for GPS; both off asks for both; no feature at
        // all says geolocation is missing; both on shows nothing. Example: GPS present and off,
        // network present and off, skips the first two branches and picks msgPleaseEnable.
        if (hasNetwork && !networkEnabled && (hasGps && gpsEnabled || !hasGps)) {
            message = getString(R.string.msgPleaseEnableNetwork);
        } else if (hasGps && !gpsEnabled && (hasNetwork && networkEnabled || !hasNetwork)) {
            message = getString(R.string.msgPleaseEnableGPS);
        } else if (hasGps && !gpsEnabled && (hasNetwork && !networkEnabled)) {
            message = getString(R.string.msgPleaseEnable);
        } else if (!hasNetwork && !hasGps) {
            message = getString(R.string.msgNoGeolocation);
        }

        if (!TextUtils.isEmpty(message)) {
            // Saved before the dialog is shown, so this version will not warn again even if the
            // user just dismisses it.
            savePref(this, "loc_warn_shown", VERSION);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setCancelable(false);

            // Offering the settings screen only makes sense when some provider exists; otherwise
            // only an OK button is shown.
            if (hasNetwork || hasGps) {
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        MainActivity.this.startActivity(myIntent);
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
            } else {
                builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
            }

            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds nch characters, each picked by SecureRandom from 36 symbols (digits and upper-case
     * letters), so 14 characters give 36^14 possible values.
     */
    private static String randomId(int nch) {
        SecureRandom r = new SecureRandom();
        String sr = "";
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        for (int i=0; i<nch; ++i) {
            sr = sr + alphabet.charAt(r.nextInt(alphabet.length()));
        }

        return sr;
    }

    /* -------------------------------- SHARED PREFERENCES -------------------------------- */
    public static void savePref(final Context context, final String key, final String value) {
        // All helpers use the default shared preferences, so values written here are visible to
        // every caller in the app; apply updates the in-memory copy at once and writes to disk in
        // the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * save boolean preference value
     */
    public static void savePrefBool(final Context context, final String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void savePrefLong(final Context context, final String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Missing keys come back as an empty string, never null, so callers can call equals on the
     * result directly.
     */
    public static String loadPref(final Context context, final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, "");
    }

    /**
     * A missing boolean reads as false, so "service_started" is off until a Track click writes it.
     */
    public static boolean loadPrefBool(final Context context, final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    /**
     * Unlike the string and boolean loaders, the caller supplies the default for a missing key.
     */
    public static long loadPrefLong(final Context context, final String key, final long dfl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, dfl);
    }

    /**
     * Runs only while "update_frequency" is unset, so the migration happens once: a stored
     * frequent_updates of true becomes "1", anything else (including absent) becomes "0".
     */
    public static void fixPreferences(final Context context) {
        if (TextUtils.isEmpty(loadPref(context, "update_frequency"))) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean fu = prefs.getBoolean("frequent_updates", false);
            if (fu) {
                savePref(context, "update_frequency", "1");
            } else {
                savePref(context, "update_frequency", "0");
            }
        }
    }

    public static void regenerateDeviceIdAndPin(final Context context) {
        // Build.MANUFACTURER supplies a readable prefix; the random part after the dot carries the
        // uniqueness.
        String prefix = Build.MANUFACTURER;
        String postfix = "";

        if (prefix == null) prefix = "";
        // Drops every character that is not an ASCII letter or digit, so the id stays plain; e.g.
        // a manufacturer "Foo-Bar Inc." becomes "FooBarInc".
        prefix = prefix.replaceAll("[^0-9a-zA-Z]", "");

        // Keeps at most 10 characters; a result shorter than 2 (such as an empty or one-letter
        // name) falls back to "android", giving ids like "android.XXXXXXXXXXXXXX".
        prefix = prefix.substring(0, Math.min(10, prefix.length()));
        if (TextUtils.isEmpty(prefix) || prefix.length() < 2) {
            prefix = "android";
        }

        postfix = randomId(14);
        String deviceId = prefix + "." + postfix;
        // The PIN is longer than the id's random part (20 against 14 characters) and is kept only
        // in preferences and the share link.
        String pin = randomId(20);

        savePref(context, "device_id", deviceId);
        savePref(context, "pin", pin);
    }
    /* ------------------------------ END OF SHARED PREFERENCES ----------------------------- */

    /**
     * Update main UI
     * Runs on the UI thread
     */
    public void uiUpdate() {
        // Posting to the UI thread lets code on other threads call this method, for example
        // through getInstance, without touching views off the main thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String status = "";
                // Without a live service instance the status text is cleared instead of showing a
                // stale message.
                if (TrackerService.getInstance() != null) {
                    status = TrackerService.mUpperRightMsg;
                }

                Button bTrack = (Button) findViewById(R.id.buttonTrack);
                Button bStopTracking = (Button) findViewById(R.id.buttonStopTracking);
                ((TextView) findViewById(R.id.status)).setText(status);

                // Exactly one of the two buttons is enabled at a time, with grey text marking the
                // disabled one.
                if (TrackerService.isRunning()) {
                    bTrack.setEnabled(false);
                    bTrack.setTextColor(Color.LTGRAY);
                    bStopTracking.setEnabled(true);
                    bStopTracking.setTextColor(Color.BLACK);
                } else {
                    bTrack.setEnabled(true);
                    bTrack.setTextColor(Color.BLACK);
                    bStopTracking.setEnabled(false);
                    bStopTracking.setTextColor(Color.LTGRAY);
                }
            }
        });
    }

    /**
     * Share url
     */
    public void btnShareClicked(View view) {
        // The raw PIN is sent only when Utils.md5 returns an empty result; otherwise the link
        // carries its hash as "pin1".
        String pinParam = "pin="+mPin;
        String pinMd5 = Utils.md5(mPin);
        if (!TextUtils.isEmpty(pinMd5)) {
            pinParam = "pin1="+pinMd5;
        }

        String encodedDeviceId = mDeviceId;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch keeps the raw id
            // only as a fallback.
            encodedDeviceId = URLEncoder.encode(mDeviceId, "UTF-8");
        } catch(UnsupportedEncodingException uee) {
            Log.d(TAG, "cannot urlencode mDeviceId: "+mDeviceId);
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Only the id is logged, so the PIN or its hash does not end up in the log.
        String shareBody = SERVER_URL+"tracker_live_map.php?id=" + encodedDeviceId + "&" + pinParam;
        Log.d(TAG, "shareBody for id:" + encodedDeviceId);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSubject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.shareVia)));
    }

    /**
     * Start to track the location
     * Sets service_started to true
     */
    public void btnTrackClicked(View view) {
        Log.d(TAG, "btnTrackClicked");
        // The wanted state is stored first and the service helper is called after, so the two stay
        // in step on later starts too; the stop button mirrors this with false.
        savePrefBool(this, "service_started", true);
        TrackerService.ensureStartedOrStopped(this);
    }

    /**
     * Stop tracking
     * Sets service_started to false
     */
    public void btnStopTrackingClicked(View view) {
        Log.d(TAG, "btnStopTrackingClicked");
        savePrefBool(this, "service_started", false);
        TrackerService.ensureStartedOrStopped(this);
    }

    /**
     * Used for actionbar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is handed straight to the superclass instead of being switched on.
        if (item == null) return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_regenerate_link: {
                // Regeneration is refused while tracking runs, so the running service and the
                // stored id and PIN cannot disagree.
                if (TrackerService.isRunning()) {
                    Toast.makeText(this.getBaseContext(), getString(R.string.msgPleaseStopTheTracker),
                        Toast.LENGTH_LONG).show();
                } else {
                    regenerateDeviceIdAndPin(this);
                    // Reloads the new pair so later share links and the on-screen values use it.
                    mDeviceId = loadPref(this, "device_id");
                    mPin = loadPref(this, "pin");
                    ((TextView) findViewById(R.id.deviceId)).setText(mDeviceId);
                    ((TextView) findViewById(R.id.pin)).setText(mPin);

                    Toast.makeText(this.getBaseContext(), getString(R.string.msgLinkGenerated),
                        Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static, getInstance of this mainActivity
     */
    public static MainActivity getInstance() { return mInstance; }
}

package info.ixnemex.kidstrack;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;

/**
 * Tracker service
 * Takes location updates from the GPS and network providers and sends the fixes to the server,
 * as often as the schedule or the update_frequency setting says.
 */
public class TrackerService extends Service implements LocationListener {
    public static final String TAG = "KT03TrackerService";

    /* status line of the main screen */
    public static String mUpperRightMsg = "";
    /* the last server connection, shown by AboutActivity */
    static KTUrlConnection mLastConnection;

    private static TrackerService mInstance;

    List<KTScheduleItem> mScheduleItems;
    /* time of the last fix sent, ms */
    long mLastSentTs;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mScheduleItems = KTScheduleItem.loadList(this, true);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            } catch (Exception e) {
                Log.d(TAG, "cannot request updates from " + provider + ": " + e);
            }
        }

        mainUiUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        mInstance = null;

        mainUiUpdate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The interval code of the current schedule item, else the update_frequency setting.
        long now = System.currentTimeMillis() / 1000;
        int interval;
        if (KTScheduleItem.isOnSchedule(mScheduleItems, now)) {
            interval = mScheduleItems.get(KTScheduleItem.findCurrentOrNextMatch(mScheduleItems,
                KTScheduleItem.timestampToTimeOfWeek(now))).mInterval;
        } else {
            interval = Integer.parseInt(MainActivity.loadPref(this, "update_frequency"));
        }

        // "1" is a fix a minute, other codes one every 5 minutes
        long period = (interval == 1 ? 60 : 5 * 60) * 1000L;
        if (interval == KTScheduleItem.INTERVAL_OFF || location.getTime() - mLastSentTs < period) {
            return;
        }
        mLastSentTs = location.getTime();

        new Thread(new Runnable() {
            @Override
            public void run() {
                sendLocation(location);
            }
        }).start();
    }

    /**
     * Posts the fix to the server; runs in a background thread.
     */
    void sendLocation(Location location) {
        KTUrlConnection conn = new KTUrlConnection();
        mLastConnection = conn;
        String answer = null;

        try {
            JSONObject o = new JSONObject();
            o.put("id", MainActivity.loadPref(this, "device_id"));
            o.put("pin1", Utils.md5(MainActivity.loadPref(this, "pin")));
            o.put("lat", location.getLatitude());
            o.put("lon", location.getLongitude());
            o.put("acc", location.getAccuracy());
            o.put("time", location.getTime());

            String server = MainActivity.loadPref(this, "server_url");
            conn.connect((TextUtils.isEmpty(server) ? MainActivity.SERVER_URL : server) + "tracker_update.php");
            // each step runs only after the one before it worked, so the first error is the one kept
            if (conn.getStatus() == KTUrlConnection.Status.CONNECTED) conn.send(o.toString());
            if (conn.getStatus() == KTUrlConnection.Status.SENT) answer = conn.receive();
        } catch (Exception e) {
            Log.d(TAG, "cannot send location: " + e);
        }
        conn.finish();

        if (answer != null) {
            long cnt = 0;
            try {
                cnt = Long.parseLong(MainActivity.loadPref(this, "cnt"));
            } catch (Exception e) {
            }
            MainActivity.savePref(this, "cnt", "" + (cnt + 1));
            mUpperRightMsg = getString(R.string.msgSent);
        } else {
            mUpperRightMsg = getString(R.string.msgSendFailed);
        }

        mainUiUpdate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private static void mainUiUpdate() {
        MainActivity main = MainActivity.getInstance();
        if (main != null) main.uiUpdate();
    }

    /**
     * Starts the service when service_started is set and it is not running, stops it in the
     * reverse case.
     */
    public static void ensureStartedOrStopped(Context context) {
        boolean started = MainActivity.loadPrefBool(context, "service_started");
        Intent intent = new Intent(context, TrackerService.class);
        if (started && !isRunning()) {
            context.startService(intent);
        } else if (!started && isRunning()) {
            context.stopService(intent);
        }
    }

    public static boolean isRunning() {
        return mInstance != null;
    }

    public static TrackerService getInstance() {
        return mInstance;
    }

    /**
     * False when the provider is off or cannot be asked.
     */
    public static boolean isProviderEnabled(Context context, String provider) {
        try {
            return ((LocationManager) context.getSystemService(LOCATION_SERVICE)).isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes the running service reload the schedule.
     */
    public static void reconfigure() {
        TrackerService service = mInstance;
        if (service != null) {
            service.mScheduleItems = KTScheduleItem.loadList(service, true);
        }
    }
}

/*
 * Displays the app version and details of the tracker's latest server connection. A static
 * reference to the open screen lets code on any thread request a refresh. onCreate registers the
 * screen and fills the text once, uiUpdate reads TrackerService.mLastConnection and posts the
 * rendering to the UI thread, and onDestroy unregisters the screen.
 */
package info.ixnemex.kidstrack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the version and the tracker's last server connection.
 */
public class AboutActivity extends AppCompatActivity {

    /* the open About screen, null when none is open */
    private static AboutActivity mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mInstance = this;
        uiUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points here, so a newer About screen created
        // before this one is destroyed keeps receiving updates.
        if (mInstance == this) mInstance = null;
    }

    /**
     * Refreshes an open About screen on its UI thread; callable from any thread.
     */
    public static void uiUpdate() {
        // The field is read once into a local so that an onDestroy clearing it between the check
        // and the post cannot cause a null dereference.
        final AboutActivity about = mInstance;
        if (about == null) return;

        about.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KTUrlConnection conn = TrackerService.mLastConnection;
                String status = "", url = "", protocol = "", error = "", connectTs = "";
                if (conn != null) {
                    status = "" + conn.getStatus();
                    url = conn.getUrl();
                    protocol = conn.getProtocol();
                    error = conn.getError() == null ? "" : conn.getError();
                    // A connect time of 0 is shown as an empty field rather than as the 1970 epoch
                    // date.
                    connectTs = conn.getConnectTs() == 0 ? "" : new Date(conn.getConnectTs()).toString();
                }
                ((TextView) about.findViewById(R.id.aboutText)).setText(about.getString(R.string.aboutText,
                    MainActivity.VERSION, status, url, protocol, error, connectTs));
            }
        });
    }
}

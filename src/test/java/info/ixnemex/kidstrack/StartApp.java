/*
 * Copies preferences saved by an earlier run into the app's default SharedPreferences, launches
 * the package's launcher activity under Robolectric, prints the main screen's fields and any alert
 * dialog, draws the window to a PNG, and then writes every preference back to the properties file.
 * The order matters: preferences are committed before the activity is built so that it reads them
 * as it starts. Saving comes last so that it also captures what the app wrote during launch.
 */
package info.ixnemex.kidstrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does, under Robolectric, its host here:
 *   mvn -B test -Dtest=StartApp
 * Prints what the main screen shows and writes target/main-screen.png. The app's preferences are
 * kept in target/app-prefs.properties from one start to the next, as a phone keeps its data.
 * Not a test: the plain test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * This is a relative path, so it resolves against the working directory of the test JVM.
     */
    static final File PREFS = new File("target/app-prefs.properties");

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Properties saved = new Properties();
        // On the first run there is no file, so the app starts with whatever defaults it has.
        if (PREFS.exists()) {
            try (FileReader reader = new FileReader(PREFS)) {
                saved.load(reader);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : saved.stringPropertyNames()) {
            String value = saved.getProperty(key);
            // Only the exact texts "true" and "false" come back as booleans; every other value,
            // such as an int saved as "5", is restored as a string.
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
        }
        // commit writes synchronously, so the values are in place before the activity is created
        // below.
        editor.commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the launch intent's component; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and visible, as a
        // real launch does.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks the activity posted to the main looper so that the printed views reflect
        // them.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("launched:   " + launcher.getName());
        System.out.println("device id:  " + ((TextView) activity.findViewById(R.id.deviceId)).getText());
        System.out.println("pin:        " + ((TextView) activity.findViewById(R.id.pin)).getText());
        System.out.println("status:     " + ((TextView) activity.findViewById(R.id.status)).getText());
        System.out.println("Track:      " + (activity.findViewById(R.id.buttonTrack).isEnabled() ? "enabled" : "disabled"));
        System.out.println("Stop:       " + (activity.findViewById(R.id.buttonStopTracking).isEnabled() ? "enabled" : "disabled"));
        // This holds the most recently shown dialog, or null if none was shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog:     " + shadowOf(dialog).getMessage());
        }

        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view, which follows the 360x640 dp xhdpi screen
        // set in @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");

        Properties now = new Properties();
        // Every value is stored as its String.valueOf text, so on the next start only booleans
        // regain their type.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            now.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        // This overwrites the whole file, so keys the app removed are dropped.
        try (FileWriter writer = new FileWriter(PREFS)) {
            now.store(writer, "app preferences kept between starts");
        }
    }
}

/*
 * Walks through an app's whole run under Robolectric. It installs a package with a version and
 * label, builds a configuration and takes the default tracker. It then runs one activity through
 * setup, publishes two events, and pauses and stops the activity. There are no asserts: with debug
 * on and ShadowLog writing to standard output, the library's log lines appear in the test output.
 * The closing sleep gives the background sending time to reach the collector.
 */
package co.telrerix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import co.telrerix.serverdirect.api.SignalConfig;
import co.telrerix.serverdirect.api.SignalInc;
import co.telrerix.serverdirect.api.StandardField;
import co.telrerix.serverdirect.api.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays an app that uses the library, with Robolectric as the device. Start the collector first,
 * then: mvn -B test -Dtest=SignalExample -Dsignal.endpoint=http://127.0.0.1:8765/mobile
 */
@RunWith(RobolectricTestRunner.class)
public class SignalExample {

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        packageInfo.versionName = "1.0";
        packageInfo.applicationInfo.nonLocalizedLabel = "Example App";
        // Installed again so the package manager answers with this version and label.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ShadowLog.stream = System.out;

        final SignalConfig config = SignalInc.createConfig(app)
                .setEndpoint(System.getProperty("signal.endpoint", "http://127.0.0.1:8765/mobile"))
                .setDefaultSiteId("example-site")
                .setDebug(true)
                .setStandardFields(StandardField.OsVersion, StandardField.DeviceId)
                .addCustomField("channel", "example");
        // null takes the default site id, example-site.
        final Tracker tracker = SignalInc.getInstance(app, config).getTracker(null);

        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Sent as item=book and price=9.99.
        tracker.publish("event:purchase", "item", "book", "price", "9.99");
        final Map<String, String> data = new HashMap<>();
        // The & is escaped in the body, so the collector reads the value back unchanged.
        data.put("query", "red & blue");
        tracker.publish("event:search", data);
        activity.pause().stop();

        Thread.sleep(5000);
    }
}

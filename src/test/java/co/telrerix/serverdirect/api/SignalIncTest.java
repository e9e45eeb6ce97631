/*
 * Runs the library end to end under Robolectric against a TestCollector. Every test starts with
 * the singleton cleared, a new collector and app version 1.0. Most wait on collector.take, because
 * requests are sent off the test thread. The first request after a first start is event:install,
 * so tests that look at later requests take it first. One test builds SignalInc by hand with a
 * recording PublishService, to watch install detection without any network.
 */
package co.telrerix.serverdirect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.webkit.WebView;

import co.telrerix.serverdirect.PublishService;
import co.telrerix.serverdirect.ServerDirectRequest;
import co.telrerix.serverdirect.TestCollector;
import co.telrerix.serverdirect.impl.SystemInformation;
import co.telrerix.serverdirect.impl.TrackerImpl;
import co.telrerix.serverdirect.storage.OfflineEventStore;
import co.telrerix.serverdirect.storage.SQLiteEventDAO;
import co.telrerix.util.SignalLogger;
import co.telrerix.util.SystemClock;
import co.telrerix.util.UserIDChecker;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The jobs, each through the library as SignalInc.getInstance joins it, against a local collector.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalIncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestCollector collector;

    @Before
    public void setUp() throws Exception {
        // Cleared before each test, so getInstance with a configuration starts the library afresh
        // instead of returning one from an earlier test.
        TestCollector.forgetSignalInc();
        collector = new TestCollector();
        setAppVersion("1.0");
    }

    @After
    public void tearDown() {
        collector.close();
        // The limit ad tracking flag outlives a test, so it is set back to off for the next one.
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
    }

    private void setAppVersion(String aVersion) throws Exception {
        final PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionName = aVersion;
        // A label with styling, as a string resource with markup gives.
        final SpannableString label = new SpannableString("Test App");
        // The bold span covers the characters of Test, so the label is styled text; the lifecycle
        // test expects the plain string Test App in ApplicationName.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void setNetwork(boolean aConnected) {
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected gives a mobile network. Not connected leaves no active network, which
        // AndroidConnectivityChecker refuses.
        shadowOf(manager).setActiveNetworkInfo(aConnected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private SignalConfig config() {
        // Each call makes a new configuration aimed at this test's collector, with site-1 as the
        // default site.
        return SignalInc.createConfig(app).setEndpoint(collector.endpoint()).setDefaultSiteId("site-1");
    }

    private Tracker start(SignalConfig aConfig) {
        return SignalInc.getInstance(app, aConfig).getTracker(null);
    }

    private void assertStoreEmpties() throws InterruptedException {
        // A second store on the same database file. It polls up to 50 times at 100 ms, five
        // seconds in all, for the sender to delete what it sent.
        final OfflineEventStore store = SQLiteEventDAO.create(app, config());
        for (int i = 0; i < 50 && store.getQueueSize() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, store.getQueueSize());
    }

    @Test
    public void startNeedsAConfigAndSendsThroughTheJoinedParts() throws Exception {
        // Without a prior start, the no-argument getInstance throws.
        assertThrows(IllegalStateException.class, SignalInc::getInstance);
        // Kept to show that start replaces the default handler.
        final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

        final SignalConfig config = config();
        // The user agent is the WebView's own, with SignalAndroid and the version appended.
        assertEquals(new WebView(app).getSettings().getUserAgentString() + " SignalAndroid/2.0.2", config.getUserAgent());
        start(config);

        // A later call with a configuration returns the started instance, the same one the
        // no-argument call gives.
        assertSame(SignalInc.getInstance(app, config), SignalInc.getInstance());
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        // The install sent by the first start carries the configured user agent as its User-Agent
        // header.
        final TestCollector.Received install = collector.take();
        assertEquals("event:install", install.event);
        assertEquals(config.getUserAgent(), install.headers.get("User-Agent"));
    }

    @Test
    public void trackersFallBackToTheDefaultSiteId() {
        final SignalConfig config = config().setDefaultSiteId(null);
        final SignalInc signal = SignalInc.getInstance(app, config);
        // An empty site id counts as none, and with no default that gives a NullPointerException
        // with this message.
        assertEquals("No siteId specified", assertThrows(NullPointerException.class, () -> signal.getTracker("")).getMessage());

        // The configuration is read at each call, so a default set after the start is seen by the
        // next getTracker.
        config.setDefaultSiteId("site-1");
        final Tracker first = signal.getTracker(null);
        assertEquals("site-1", first.getSiteId());
        assertEquals("site-2", signal.getTracker("site-2").getSiteId());
        // The default tracker is the one getTracker(null) returned, not a new one.
        assertSame(first, signal.getDefaultTracker());
    }

    @Test
    public void publishSendsTheStandardCustomAndEventFieldsThenEmptiesTheStore() throws Exception {
        // Fields come from four places: two standard fields and one custom field in the
        // configuration, plus one of each added on the tracker.
        final Tracker tracker = start(config()
                .setStandardFields(StandardField.OsVersion, StandardField.DeviceIdType)
                .addCustomField("channel", "store"));
        tracker.addStandardFields(StandardField.ScreenColor);
        tracker.addCustomField("tier", "gold");
        // Drops the install.
        collector.take();

        // channel=web in the event data overwrites channel=store from the configuration, and the &
        // in the item is sent escaped.
        tracker.publish("event:purchase", "item", "book & pen", "channel", "web");
        final TestCollector.Received purchase = collector.take();
        assertEquals("site-1", purchase.site);
        assertEquals("event:purchase", purchase.event);
        // Ad tracking is not limited, so the looked-up advertising id is the device id, both in
        // the header and in the field.
        assertEquals("GAID", purchase.headers.get("X-Device-Id-Type"));
        assertEquals(UserIDChecker.getDeviceId(), purchase.headers.get("X-Device-Id"));
        // Standard field values as the test device reports them; ScreenColor comes only from the
        // tracker.
        assertEquals("35", purchase.fields.get("OsVersion"));
        assertEquals("GAID", purchase.fields.get("DeviceIdType"));
        assertEquals("24-bits", purchase.fields.get("ScreenColor"));
        assertEquals("gold", purchase.fields.get("tier"));
        assertEquals("book & pen", purchase.fields.get("item"));
        assertEquals("web", purchase.fields.get("channel"));

        tracker.publish("event:search", Collections.singletonMap("query", "red"));
        assertEquals("red", collector.take().fields.get("query"));
        // Both sent events are deleted from the store afterwards.
        assertStoreEmpties();
    }

    @Test
    public void eventsWaitOfflineAndGoOutAfterTheNextStart() throws Exception {
        // There is no network before the start, so nothing may be sent.
        setNetwork(false);
        // No values, so the event has empty data.
        start(config()).publish("event:offline");
        collector.assertNothingWithin(2000);
        // Two rows are stored: the install and event:offline.
        assertEquals(2, SQLiteEventDAO.create(app, config()).getQueueSize());

        // The database stays, as it would after a process restart.
        TestCollector.forgetSignalInc();
        setNetwork(true);
        // This start finds the version already stored and adds no install of its own.
        start(config());
        // Oldest first: the install from the first start, then event:offline.
        assertEquals("event:install", collector.take().event);
        assertEquals("event:offline", collector.take().event);
        assertStoreEmpties();
    }

    @Test
    public void lifecycleEventsFollowTheFirstStartAndTheLastStop() throws Exception {
        final SignalConfig config = config();
        start(config);
        collector.take();

        // setup takes the activity through create, start and resume, and the first started
        // activity sends event:launch.
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("event:launch", collector.take().event);
        // Stopping the last activity sends event:stop, with ApplicationName as the plain label
        // text.
        activity.pause().stop();
        final TestCollector.Received stop = collector.take();
        assertEquals("event:stop", stop.event);
        assertEquals("Test App", stop.fields.get("ApplicationName"));

        // Set on the live configuration, it silences the next start and stop without starting the
        // library again.
        config.setLifecycleEventsEnabled(false);
        activity.start();
        activity.stop();
        collector.assertNothingWithin(1500);
    }

    @Test
    public void anActivitySwitchCancelsTheStop() throws Exception {
        start(config());
        collector.take();
        final ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("event:launch", collector.take().event);

        // Stopping the first activity and starting a second within the wait sends neither a stop
        // nor a second launch.
        first.pause().stop();
        final ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        collector.assertNothingWithin(1500);
        // Only when no activity is left does the stop go out.
        second.pause().stop();
        assertEquals("event:stop", collector.take().event);
    }

    @Test
    public void installThenCrashAndUpgradeAreReportedOnTheNextStart() throws Exception {
        final List<Throwable> handed = new ArrayList<>();
        // A handler set before the start; the library's handler must pass crashes on to it.
        final Thread.UncaughtExceptionHandler previous = (t, e) -> handed.add(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        start(config());
        final TestCollector.Received install = collector.take();
        assertEquals("event:install", install.event);
        assertEquals("1.0", install.fields.get("ApplicationVersion"));

        final RuntimeException crash = new RuntimeException(new IOException("disk full"));
        // The installed handler records the crash, then hands it on unchanged to the previous
        // handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Collections.singletonList(crash), handed);
        SignalInc.getInstance().setCrashLoggingEnabled(false);
        // Turning crash logging off puts the previous handler back.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());

        TestCollector.forgetSignalInc();
        // A new process with a new app version.
        setAppVersion("2.0");
        start(config());
        final TestCollector.Received upgrade = collector.take();
        // On this start the upgrade is sent first, then the crash kept from before.
        assertEquals("event:upgrade", upgrade.event);
        assertEquals("2.0", upgrade.fields.get("ApplicationVersion"));
        final TestCollector.Received reported = collector.take();
        assertEquals("event:crash", reported.event);
        // The description is the cause's simple class name and message, not the wrapping
        // RuntimeException.
        assertEquals("IOException: disk full", reported.fields.get("CrashDescription"));
    }

    @Test
    public void installUpgradeOrNeitherByTheStoredVersion() {
        final List<String> events = new ArrayList<>();
        // Records each event with its ApplicationVersion instead of sending it, and returns id 1.
        final PublishService recorder = new PublishService() {
            @Override
            public long publish(ServerDirectRequest aRequest) {
                events.add(aRequest.getEvent() + " " + aRequest.getData().get("ApplicationVersion"));
                return 1;
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
            }
        };
        final SignalConfig config = config();
        final SystemInformation info = new SystemInformation(app);
        final Tracker tracker = new TrackerImpl(config, "site-1", recorder, info, new SystemClock());
        // Built directly, so checkInstall runs only when the test calls it.
        final SignalInc signal = new SignalInc(config, PreferenceManager.getDefaultSharedPreferences(app), recorder, info);

        // The first call finds no stored version and sends install 1.0; the second finds 1.0
        // stored and sends nothing.
        signal.checkInstall(tracker);
        signal.checkInstall(tracker);
        // A stored 0.9 differs from 1.0, so the third call sends upgrade.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SignalInc.VERSION_KEY, "0.9").commit();
        signal.checkInstall(tracker);
        // With the stored version removed after an install, the fourth call sends nothing and
        // writes 1.0 back, as the last assert shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(SignalInc.VERSION_KEY).commit();
        signal.checkInstall(tracker);
        assertEquals(List.of("event:install 1.0", "event:upgrade 1.0"), events);
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(app).getString(SignalInc.VERSION_KEY, null));
    }

    @Test
    public void resetDeviceIdMakesANewIdAndRefreshesStoredEvents() throws Exception {
        // Limited ad tracking keeps the fallback id.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        setNetwork(false);
        // A dispatch interval of 2 seconds, so the stored events go out soon after the network
        // returns.
        final Tracker tracker = start(config().setDispatchInterval(2)
                .setStandardFields(StandardField.DeviceId, StandardField.DeviceIdSHA256, StandardField.DeviceIdType));
        // Stored while offline, with the old id.
        tracker.publish("event:stored");
        final String old = UserIDChecker.getDeviceId();

        // reset gives a new random id. RANDOM shows that ANDROID_ID is empty on this device, since
        // useFallback would otherwise take it.
        SignalInc.getInstance().resetDeviceId();
        final String fresh = UserIDChecker.getDeviceId();
        assertNotEquals(old, fresh);
        assertEquals(DeviceIdType.RANDOM, UserIDChecker.getDeviceIdType());
        setNetwork(true);
        // The first request is the install.
        collector.take();
        final TestCollector.Received stored = collector.take();
        assertEquals("event:stored", stored.event);
        // The event stored before the reset goes out with the fresh id in its fields, its hash and
        // its headers.
        assertEquals(fresh, stored.fields.get("DeviceId"));
        assertEquals(Hashes.sha256(fresh), stored.fields.get("DeviceIdSHA256"));
        assertEquals(fresh, stored.headers.get("X-Device-Id"));
        assertEquals("RANDOM", stored.headers.get("X-Device-Id-Type"));

        tracker.publish("event:after");
        assertEquals(fresh, collector.take().fields.get("DeviceId"));

        // With tracking allowed, reset runs again, and the loop polls up to five seconds for the
        // lookup on the executor to set the advertising id.
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
        SignalInc.getInstance().resetDeviceId();
        for (int i = 0; i < 50 && UserIDChecker.getDeviceIdType() != DeviceIdType.GAID; i++) {
            Thread.sleep(100);
        }
        tracker.publish("event:advertising");
        final TestCollector.Received advertising = collector.take();
        assertEquals(UserIDChecker.getDeviceId(), advertising.fields.get("DeviceId"));
        assertEquals("GAID", advertising.fields.get("DeviceIdType"));
    }

    @Test
    public void everyStandardFieldHasAValueAndCacheableOnesAreKept() throws Exception {
        // ANDROID_ID is given a value so that the AndroidId field is not null.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        start(config());
        // Every standard field yields a value after a start.
        for (StandardField field : StandardField.values()) {
            assertNotNull(field.name(), field.getValue(app));
        }

        // A new SystemInformation starts with an empty cache.
        final SystemInformation info = new SystemInformation(app);
        final TimeZone zone = TimeZone.getDefault();
        try {
            // The first read of ApplicationVersion is kept.
            assertEquals("1.0", info.get(StandardField.ApplicationVersion));
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            setAppVersion("2.0");
            // It is still 1.0 after the version changes, so ApplicationVersion is cacheable.
            // Timezone sees the new zone at once, so it is not.
            assertEquals("1.0", info.get(StandardField.ApplicationVersion));
            assertEquals("Europe/Paris", info.get(StandardField.Timezone));
        } finally {
            // The default zone is process-wide, so it is put back for later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void loggingFollowsTheDebugAndVerboseSwitches() {
        // Both switches are turned off through the configuration.
        final SignalConfig config = config().setDebug(false).setVerbose(false);
        final Tracker tracker = SignalInc.getInstance(app, config).getTracker(null);
        SignalLogger.d("T", "hidden debug");
        SignalLogger.v("T", "hidden verbose");
        // Only this error is printed.
        SignalLogger.e("T", "error", null);

        // setDebug on a tracker sets the shared switch, which SignalInc.isDebug reads as well.
        tracker.setDebug(true);
        assertTrue(SignalInc.getInstance().isDebug());
        // Verbose set on the live configuration reaches the logger too.
        config.setVerbose(true);
        SignalLogger.df("T", "debug %d", 1);
        SignalLogger.vf("T", "verbose %d", 2);

        final List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            messages.add(item.msg);
        }
        // The two hidden messages are absent, and the rest appear in call order.
        assertEquals(List.of("error", "debug 1", "verbose 2"), messages);
    }
}

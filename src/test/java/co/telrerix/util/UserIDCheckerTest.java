/*
 * Checks how UserIDChecker picks the device id, which it keeps statically and exposes through
 * getDeviceId and getDeviceIdType, and how canPublish waits for the advertising id lookup. The
 * lookup runs on the single-thread executor passed in, so once lookUp's empty task finishes, any
 * lookup queued before it has run. tearDown stops the executor and clears the static
 * limit-ad-tracking flag, so neither carries into the next test.
 */
package co.telrerix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import co.telrerix.serverdirect.api.DeviceIdType;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class UserIDCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @After
    public void tearDown() {
        executor.shutdownNow();
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
    }

    private void lookUp() throws Exception {
        executor.submit(() -> { }).get();
    }

    @Test
    public void fallsBackToAndroidIdThenToAKeptRandomIdThatResetChanges() throws Exception {
        // With ad tracking limited and ANDROID_ID set, the finished lookup gives the Android id.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        new UserIDChecker(app, new SystemClock(), executor, 60);
        lookUp();
        assertEquals("android-id", UserIDChecker.getDeviceId());
        assertEquals(DeviceIdType.ANDROID_ID, UserIDChecker.getDeviceIdType());

        // Without ANDROID_ID, a RANDOM id is already there right after construction, before any
        // lookUp. A second checker keeps the same id, and only reset draws a new one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        new UserIDChecker(app, new SystemClock(), executor, 60);
        final String random = UserIDChecker.getDeviceId();
        assertEquals(DeviceIdType.RANDOM, UserIDChecker.getDeviceIdType());
        new UserIDChecker(app, new SystemClock(), executor, 60);
        assertEquals(random, UserIDChecker.getDeviceId());

        UserIDChecker.reset();
        assertNotEquals(random, UserIDChecker.getDeviceId());
        assertEquals(DeviceIdType.RANDOM, UserIDChecker.getDeviceIdType());
    }

    @Test
    public void waitsForTheAdvertisingIdUntilTheTimeout() throws Exception {
        // Occupies the only executor thread, so the lookup queued by the constructor cannot run
        // until busy is counted down.
        final CountDownLatch busy = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        final AtomicLong now = new AtomicLong(1000);
        // Built at time 1000 with 60, canPublish is false at 60999 and true from 61000, so the
        // wait ends exactly 60000 ms after construction.
        final UserIDChecker checker = new UserIDChecker(app, now::get, executor, 60);
        now.set(60999);
        assertFalse(checker.canPublish());
        now.set(61000);
        assertTrue(checker.canPublish());

        // Back at 1000, well inside the wait, canPublish is true once the lookup has run, and the
        // type is GAID because ad tracking is not limited.
        now.set(1000);
        busy.countDown();
        lookUp();
        assertTrue(checker.canPublish());
        assertEquals(DeviceIdType.GAID, UserIDChecker.getDeviceIdType());
    }
}

/*
 * Keeps the device id and its type in static fields shared by every instance, behind synchronized
 * accessors. Construction and reset both run determine. determine sets the fallback id at once on
 * the calling thread, then queues the advertising id lookup on the executor. That lookup
 * overwrites the fallback only when it may, and at its end sets the flag canPublish waits for.
 */
package co.telrerix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import co.telrerix.serverdirect.api.DeviceIdType;
import co.telrerix.serverdirect.api.StandardField;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Determines the device id: the advertising id when there is one and ad tracking is not limited,
 * else ANDROID_ID, else a random id kept in the preferences. The fallback stands at once; the
 * advertising id is looked up on the executor, off the main thread. Publishing waits until that
 * lookup has ended or the timeout has passed.
 */
public class UserIDChecker implements PublishableChecker {

    static final String DEVICE_ID_KEY = "bt_device_id";

    /**
     * They are written only together through setDeviceId, so a reader never sees an id paired with
     * another id's type.
     */
    private static String deviceId;
    private static DeviceIdType deviceIdType;
    /** The checker that reset determines the id again with. */
    private static volatile UserIDChecker current;

    private final Context context;
    private final Clock clock;
    private final ScheduledExecutorService executor;
    private final long adIdTimeoutMillis;

    /**
     * They are volatile because determine writes them on the caller's thread, the lookup writes
     * lookupEnded on the executor, and canPublish reads both from wherever it is called.
     */
    private volatile long lookupStarted;
    private volatile boolean lookupEnded;

    public UserIDChecker(Context aContext, Clock aClock, ScheduledExecutorService aExecutor, long aAdIdTimeoutSeconds) {
        context = aContext;
        clock = aClock;
        executor = aExecutor;
        adIdTimeoutMillis = aAdIdTimeoutSeconds * 1000L;
        // Each new instance replaces the one that reset works on.
        current = this;
        determine();
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    public static synchronized DeviceIdType getDeviceIdType() {
        return deviceIdType;
    }

    private static synchronized void setDeviceId(String aId, DeviceIdType aType) {
        deviceId = aId;
        deviceIdType = aType;
    }

    /**
     * Drops the kept random id and determines the device id again.
     */
    public static void reset() {
        final UserIDChecker checker = current;
        if (checker != null) {
            // commit writes before determine runs, so useFallback finds no kept id and makes a new
            // random one. When ANDROID_ID is set, it is chosen again instead and the id stays the
            // same.
            PreferenceManager.getDefaultSharedPreferences(checker.context).edit().remove(DEVICE_ID_KEY).commit();
            checker.determine();
        }
    }

    @Override
    public boolean canPublish() {
        // Example: with a timeout of 5000 and the lookup started at 1000, publishing waits at 5999
        // (difference 4999). At 6000 it goes ahead even if the lookup never ends.
        if (lookupEnded || clock.currentTimeMillis() - lookupStarted >= adIdTimeoutMillis) {
            return true;
        }
        SignalLogger.v("Signal", "Waiting for the device id");
        return false;
    }

    private void determine() {
        // The flag is cleared and the start time taken before the lookup is queued, so canPublish
        // waits for this lookup rather than trusting an earlier one's end.
        lookupEnded = false;
        lookupStarted = clock.currentTimeMillis();
        // Every path of useFallback sets an id, so getDeviceId is never null once any instance has
        // been built.
        useFallback();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                lookUpAdvertisingId();
            }
        });
    }

    private void useFallback() {
        final String androidId = StandardField.AndroidId.getValue(context);
        if (!TextUtils.isEmpty(androidId)) {
            setDeviceId(androidId, DeviceIdType.ANDROID_ID);
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String randomId = prefs.getString(DEVICE_ID_KEY, null);
        if (randomId == null) {
            randomId = UUID.randomUUID().toString();
            // The id is kept in the preferences, so later starts reuse the same random id until
            // reset removes it.
            prefs.edit().putString(DEVICE_ID_KEY, randomId).apply();
        }
        setDeviceId(randomId, DeviceIdType.RANDOM);
    }

    private void lookUpAdvertisingId() {
        try {
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // When ad tracking is limited, there is no info or the id is empty, the fallback
            // already set stays: ANDROID_ID or the random id.
            if (info != null && !info.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(info.getId())) {
                setDeviceId(info.getId(), DeviceIdType.GAID);
            }
            SignalLogger.df("Signal", "Device id: %s (%s)", getDeviceId(), getDeviceIdType());
        } catch (Exception e) {
            SignalLogger.d("Signal", "Advertising id not available", e);
        } finally {
            // In finally, so that a failed lookup also ends the wait in canPublish.
            lookupEnded = true;
        }
    }
}

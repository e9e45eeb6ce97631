/*
 * Reads the battery state anew on every canPublish call and checks it in a fixed order. No battery
 * intent, then charging or full, then an unknown level or scale each allow publishing; only after
 * those is the level compared with the configured percentage.
 */
package co.telrerix.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import co.telrerix.serverdirect.api.SignalConfig;

/**
 * Allows publishing while the device charges or is full, or while the battery level is at least
 * the configured percentage. A device that gives no battery state is allowed.
 */
public class AndroidBatteryChecker implements PublishableChecker {

    private final Context context;
    private final SignalConfig config;

    AndroidBatteryChecker(Context aContext, SignalConfig aConfig) {
        context = aContext;
        config = aConfig;
    }

    public static PublishableChecker create(Context aContext, SignalConfig aConfig) {
        // The application context is kept rather than the caller's, which may be an activity.
        return new AndroidBatteryChecker(aContext.getApplicationContext(), aConfig);
    }

    @Override
    public boolean canPublish() {
        // The battery state is a sticky broadcast, so a null receiver just reads the last one.
        final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return true;
        }

        // A missing status extra gives -1, which matches neither state, so the level decides.
        final int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            return true;
        }

        final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return true;
        }

        // Integer division truncates. Level 49 of scale 200 gives 24, below a threshold of 25,
        // while 50 of 200 gives exactly 25 and passes.
        final boolean enough = level * 100 / scale >= config.getBatteryPercentage();
        if (!enough) {
            SignalLogger.vf("Signal", "Battery low: %d/%d", level, scale);
        }
        return enough;
    }
}

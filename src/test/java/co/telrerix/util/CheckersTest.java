/*
 * Checks two PublishableChecker gates against Robolectric's connectivity and battery state:
 * AndroidConnectivityChecker with Wi-Fi only set, and AndroidBatteryChecker with a battery
 * percentage. Each checker is built first and then asked with canPublish after every state change,
 * so its answer follows the current state rather than the state at creation.
 */
package co.telrerix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import co.telrerix.serverdirect.api.SignalConfig;
import co.telrerix.serverdirect.api.SignalInc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CheckersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SignalConfig config = SignalInc.createConfig(app);

    /**
     * Makes a connected network of the given type the active one through the ConnectivityManager
     * shadow.
     */
    private void setNetwork(int aType) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, aType, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED with a scale of 200, so level 39 is 19.5% and level 40
     * is exactly 20%.
     */
    private void setBattery(int aLevel, int aStatus) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, aLevel).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, aStatus));
    }

    @Test
    public void wifiOnlyRefusesOtherNetworks() {
        final PublishableChecker checker = AndroidConnectivityChecker.create(app, config.setNetworkWifiOnly(true));
        // Mobile is refused and Wi-Fi then allowed by the same checker.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(checker.canPublish());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(checker.canPublish());
    }

    @Test
    public void batteryUnderThePercentageWaitsUnlessCharging() {
        // With a limit of 20, publishing is allowed before any battery broadcast, refused at 19.5%
        // while discharging, allowed at 19.5% while charging, and allowed at exactly 20% while
        // discharging, so the limit itself passes.
        final PublishableChecker checker = AndroidBatteryChecker.create(app, config.setBatteryPercentage(20));
        assertTrue(checker.canPublish());
        setBattery(39, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(checker.canPublish());
        setBattery(39, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(checker.canPublish());
        setBattery(40, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(checker.canPublish());
    }
}

/*
 * Asks the ConnectivityManager for the active network on every canPublish call, so a change of
 * network is seen at the next check. Each refusal logs its reason at verbose level.
 */
package co.telrerix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.telrerix.serverdirect.api.SignalConfig;

/**
 * Allows publishing while the active network is connected, and only on WiFi when the
 * configuration asks for WiFi only.
 */
public class AndroidConnectivityChecker implements PublishableChecker {

    private final ConnectivityManager connectivityManager;
    private final SignalConfig config;

    AndroidConnectivityChecker(ConnectivityManager aConnectivityManager, SignalConfig aConfig) {
        connectivityManager = aConnectivityManager;
        config = aConfig;
    }

    public static PublishableChecker create(Context aContext, SignalConfig aConfig) {
        return new AndroidConnectivityChecker(
                (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE), aConfig);
    }

    @Override
    public boolean canPublish() {
        final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // There is no active network info when the device has no default network, and isConnected
        // is false while a connection is still being set up.
        if (network == null || !network.isConnected()) {
            SignalLogger.v("Signal", "No network connection");
            return false;
        }

        // When WiFi only is set, any type other than TYPE_WIFI is refused, mobile included.
        if (config.isNetworkWifiOnly() && network.getType() != ConnectivityManager.TYPE_WIFI) {
            SignalLogger.v("Signal", "Not on WiFi");
            return false;
        }
        return true;
    }
}

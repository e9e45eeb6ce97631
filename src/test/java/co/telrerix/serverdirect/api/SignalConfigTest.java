/*
 * Checks that each numeric setter ignores a value outside its range, keeping what was there, and
 * accepts one just inside it.
 */
package co.telrerix.serverdirect.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalConfigTest {

    @Test
    public void outOfRangeNumbersAreIgnored() {
        // Rejected here: 1 for the interval and both timeouts; 0 for expiration, queue size and
        // advertising id timeout; and both 0 and 100 for the battery percentage. The second
        // battery call does not undo the first, so the default stays.
        final SignalConfig config = new SignalConfig("2.0.2", "agent")
                .setDispatchInterval(1).setSocketConnectTimeout(1).setSocketReadTimeout(1)
                .setMessageExpiration(0).setMaxQueuedMessages(0).setAdIdTimeout(0)
                .setBatteryPercentage(0).setBatteryPercentage(100);
        assertEquals(SignalConfig.DEFAULT_DISPATCH_INTERVAL_IN_SECONDS, config.getDispatchInterval());
        assertEquals(SignalConfig.DEFAULT_SOCKET_CONNECT_TIMEOUT_IN_SECONDS, config.getSocketConnectTimeout());
        assertEquals(SignalConfig.DEFAULT_SOCKET_READ_TIMEOUT_IN_SECONDS, config.getSocketReadTimeout());
        assertEquals(SignalConfig.DEFAULT_EXPIRATION_IN_SECONDS, config.getMessageExpiration());
        assertEquals(SignalConfig.DEFAULT_MAX_QUEUED_MESSAGES, config.getMaxQueuedMessages());
        assertEquals(SignalConfig.DEFAULT_GAID_TIMEOUT_IN_SECONDS, config.getAdIdTimeout());
        assertEquals(SignalConfig.DEFAULT_BATTERY_PERCENTAGE, config.getBatteryPercentage());

        // Accepted: 2, 1 and 99, so each limit lies between the rejected value and the accepted
        // one tried.
        config.setDispatchInterval(2).setSocketConnectTimeout(2).setSocketReadTimeout(2).setMessageExpiration(1)
                .setMaxQueuedMessages(1).setAdIdTimeout(1).setBatteryPercentage(99);
        assertEquals(2, config.getDispatchInterval());
        assertEquals(2, config.getSocketConnectTimeout());
        assertEquals(2, config.getSocketReadTimeout());
        assertEquals(1, config.getMessageExpiration());
        assertEquals(1, config.getMaxQueuedMessages());
        assertEquals(1, config.getAdIdTimeout());
        assertEquals(99, config.getBatteryPercentage());
    }
}

/*
 * Holds the SDK's tunable settings, each starting from a public default, and exposes them through
 * chained setters that return the same object. Numeric setters validate their argument; on
 * rejection they keep the previous value and only log through SignalLogger. Scalar settings are
 * guarded by the object's monitor and the three flags are volatile. The field collections are
 * concurrent and handed out only through unmodifiable views, which reflect later changes. Debug
 * and verbose switches are not stored here but forwarded to the shared SignalLogger instance.
 */
package co.telrerix.serverdirect.api;

import android.text.TextUtils;

import co.telrerix.util.SignalLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class SignalConfig {

    public static final String DEFAULT_HTTP_ENDPOINT = "http://s.collector.example/mobile";
    public static final String DEFAULT_HTTPS_ENDPOINT = "https://s.collector.example/mobile";
    public static final long DEFAULT_DISPATCH_INTERVAL_IN_SECONDS = 20;
    public static final long DEFAULT_GAID_TIMEOUT_IN_SECONDS = 60;
    /**
     * Thirty days in seconds: 30 * 24 * 60 * 60 = 2,592,000, which fits in int arithmetic before
     * widening to long.
     */
    public static final long DEFAULT_EXPIRATION_IN_SECONDS = 30 * 24 * 60 * 60;
    public static final long DEFAULT_SOCKET_CONNECT_TIMEOUT_IN_SECONDS = 10;
    public static final long DEFAULT_SOCKET_READ_TIMEOUT_IN_SECONDS = 15;
    public static final int DEFAULT_MAX_QUEUED_MESSAGES = 1000;
    public static final int DEFAULT_BATTERY_PERCENTAGE = 15;
    public static final int DEFAULT_MESSAGE_RETRY_COUNT = 20;

    private final String version;
    private final String userAgent;

    /**
     * Starts at the HTTPS default; setEndpoint stores any value it is given without checking it.
     */
    private String endpoint = DEFAULT_HTTPS_ENDPOINT;

    /**
     * Null until set; SignalInc.getTracker falls back to this when no site id is passed and throws
     * if both are empty.
     */
    private String defaultSiteId = null;

    private long dispatchInterval = DEFAULT_DISPATCH_INTERVAL_IN_SECONDS;
    private long adIdTimeout = DEFAULT_GAID_TIMEOUT_IN_SECONDS;
    private long messageExpiration = DEFAULT_EXPIRATION_IN_SECONDS;
    private long socketConnectTimeout = DEFAULT_SOCKET_CONNECT_TIMEOUT_IN_SECONDS;
    private long socketReadTimeout = DEFAULT_SOCKET_READ_TIMEOUT_IN_SECONDS;
    private int maxQueuedMessages = DEFAULT_MAX_QUEUED_MESSAGES;
    private int batteryPercentage = DEFAULT_BATTERY_PERCENTAGE;
    private int messageRetryCount = DEFAULT_MESSAGE_RETRY_COUNT;

    /**
     * These flags are volatile rather than synchronized, so each read sees the latest write from
     * any thread.
     */
    private volatile boolean networkWifiOnly = false;
    private volatile boolean lifecycleEventsEnabled = true;
    private volatile boolean publishInBackground = false;

    private final Set<StandardField> standardFields = new CopyOnWriteArraySet<>();
    private final Map<String, String> customFields = new ConcurrentHashMap<>();
    /**
     * Unmodifiable views over the live collections: callers see later updates but cannot change
     * anything through the view.
     */
    private final Map<String, String> immutableCustomFields = Collections.unmodifiableMap(customFields);
    private final Set<StandardField> immutableStandardFields = Collections.unmodifiableSet(standardFields);

    /**
     * Package-private; SignalInc.createConfig builds it from the SDK version and a system or
     * WebView user agent.
     */
    SignalConfig(String aVersion, String aUserAgent) {
        version = aVersion;
        // Example: user agent "Dalvik/2.1.0" with version "2.0.2" becomes "Dalvik/2.1.0
        // SignalAndroid/2.0.2".
        userAgent = aUserAgent + " SignalAndroid/" + aVersion;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getVersion() {
        return version;
    }

    public synchronized SignalConfig setDefaultSiteId(String aSiteId) {
        defaultSiteId = aSiteId;
        return this;
    }

    public synchronized String getDefaultSiteId() {
        return defaultSiteId;
    }

    /**
     * Writes straight through to the shared SignalLogger instance, so the setting is not held by
     * this config.
     */
    public SignalConfig setDebug(boolean aDebug) {
        SignalLogger.getInstance().setDebug(aDebug);
        return this;
    }

    public boolean isDebug() {
        return SignalLogger.getInstance().isDebug();
    }

    public SignalConfig setVerbose(boolean aVerbose) {
        SignalLogger.getInstance().setVerbose(aVerbose);
        return this;
    }

    public boolean isVerbose() {
        return SignalLogger.getInstance().isVerbose();
    }

    public synchronized SignalConfig setDispatchInterval(long aSeconds) {
        // Only values above one second are taken; 1 or less, e.g. 0 or -5, is logged and the old
        // interval kept.
        if (aSeconds > 1) {
            dispatchInterval = aSeconds;
        } else {
            SignalLogger.df("Signal", "Invalid dispatchInterval: %d", aSeconds);
        }
        return this;
    }

    public synchronized long getDispatchInterval() {
        return dispatchInterval;
    }

    public synchronized SignalConfig setSocketConnectTimeout(long aSeconds) {
        // Same rule as the dispatch interval: 1 or less is rejected and the previous timeout
        // stays.
        if (aSeconds > 1) {
            socketConnectTimeout = aSeconds;
        } else {
            SignalLogger.df("Signal", "Invalid socketConnectTimeout: %d, must be greater than 1", aSeconds);
        }
        return this;
    }

    public synchronized long getSocketConnectTimeout() {
        return socketConnectTimeout;
    }

    public synchronized SignalConfig setSocketReadTimeout(long aSeconds) {
        // A read timeout of 1 or less is rejected the same way.
        if (aSeconds > 1) {
            socketReadTimeout = aSeconds;
        } else {
            SignalLogger.df("Signal", "Invalid socketReadTimeout: %d, must be greater than 1", aSeconds);
        }
        return this;
    }

    public synchronized long getSocketReadTimeout() {
        return socketReadTimeout;
    }

    public synchronized SignalConfig setMessageExpiration(long aExpiration) {
        // Zero or negative expirations are rejected; 1 second is the smallest accepted value.
        if (aExpiration > 0) {
            messageExpiration = aExpiration;
        } else {
            SignalLogger.df("Signal", "Invalid messageExpiration: %d", aExpiration);
        }
        return this;
    }

    public synchronized long getMessageExpiration() {
        return messageExpiration;
    }

    public synchronized SignalConfig setMaxQueuedMessages(int aMessages) {
        // The queue limit must be at least 1; 0 or below is logged and ignored.
        if (aMessages > 0) {
            maxQueuedMessages = aMessages;
        } else {
            SignalLogger.df("Signal", "Invalid maxQueuedMessages: %d", aMessages);
        }
        return this;
    }

    public synchronized int getMaxQueuedMessages() {
        return maxQueuedMessages;
    }

    public synchronized SignalConfig setAdIdTimeout(long aSeconds) {
        // Unlike the socket timeouts, 1 second is accepted here; only 0 or below is rejected.
        if (aSeconds > 0) {
            adIdTimeout = aSeconds;
        } else {
            SignalLogger.df("Signal", "Invalid adIdTimeout: %d", aSeconds);
        }
        return this;
    }

    public synchronized long getAdIdTimeout() {
        return adIdTimeout;
    }

    public synchronized SignalConfig setBatteryPercentage(int aPercentage) {
        // Both bounds are exclusive, so 1 to 99 are accepted while 0 and 100 are rejected.
        if (aPercentage > 0 && aPercentage < 100) {
            batteryPercentage = aPercentage;
        } else {
            SignalLogger.df("Signal", "Invalid batteryPercentage: %d", aPercentage);
        }
        return this;
    }

    public synchronized int getBatteryPercentage() {
        return batteryPercentage;
    }

    public synchronized SignalConfig setMessageRetryCount(int aCount) {
        // Unlike the other numeric setters, this stores any count, including zero or negatives.
        messageRetryCount = aCount;
        return this;
    }

    public synchronized int getMessageRetryCount() {
        return messageRetryCount;
    }

    public SignalConfig setNetworkWifiOnly(boolean wifiOnly) {
        networkWifiOnly = wifiOnly;
        return this;
    }

    public boolean isNetworkWifiOnly() {
        return networkWifiOnly;
    }

    public SignalConfig setLifecycleEventsEnabled(boolean aEnabled) {
        lifecycleEventsEnabled = aEnabled;
        return this;
    }

    public boolean isLifecycleEventsEnabled() {
        return lifecycleEventsEnabled;
    }

    public SignalConfig setPublishInBackground(boolean aCheck) {
        publishInBackground = aCheck;
        return this;
    }

    public boolean isPublishInBackground() {
        return publishInBackground;
    }

    public SignalConfig setStandardFields(StandardField... aFields) {
        // Clearing first makes this a replace rather than a merge. Nulls are skipped and the set
        // drops duplicates, so passing A, null, A leaves just A.
        standardFields.clear();

        for (StandardField field : aFields) {
            if (field != null) {
                standardFields.add(field);
            }
        }

        return this;
    }

    public SignalConfig addStandardField(StandardField field) {
        if (field != null) {
            standardFields.add(field);
        }

        return this;
    }

    public SignalConfig setStandardFields(Collection<StandardField> aFields) {
        // Behaves like the varargs overload: the set is cleared, then the non-null entries are
        // added.
        standardFields.clear();

        for (StandardField field : aFields) {
            if (field != null) {
                standardFields.add(field);
            }
        }

        return this;
    }

    public Set<StandardField> getStandardFields() {
        return immutableStandardFields;
    }

    public SignalConfig addCustomField(String aKey, String aValue) {
        // TextUtils.isEmpty is true for null as well as "". Such pairs are logged and dropped,
        // which also keeps nulls out of the ConcurrentHashMap, since it rejects them with an
        // exception.
        if (TextUtils.isEmpty(aKey) || TextUtils.isEmpty(aValue)) {
            SignalLogger.df("Signal", "Ignoring invalid data: %s -> %s", aKey, aValue);
        } else {
            customFields.put(aKey, aValue);
        }
        return this;
    }

    public SignalConfig setCustomFields(Map<String, String> aFields) {
        // Replaces every custom field, and entries are filtered as in addCustomField, so
        // {"a":"1","b":""} leaves only a.
        customFields.clear();

        for (Map.Entry<String, String> entry : aFields.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                SignalLogger.df("Signal", "Ignoring invalid data: %s -> %s", entry.getKey(), entry.getValue());
            } else {
                customFields.put(entry.getKey(), entry.getValue());
            }
        }

        return this;
    }

    public Map<String, String> getCustomFields() {
        return immutableCustomFields;
    }

    public synchronized SignalConfig setEndpoint(String aEndpoint) {
        endpoint = aEndpoint;
        return this;
    }

    public synchronized String getEndpoint() {
        return endpoint;
    }
}

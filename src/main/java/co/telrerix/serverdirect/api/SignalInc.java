/*
 * Creates and holds the single SDK entry object, wiring a config to a publish service, system
 * information and, from API 14, activity lifecycle callbacks. getInstance(Context, SignalConfig)
 * must be called first, typically with a config from createConfig. Later calls return the first
 * instance and ignore their config, while getInstance() throws until then. getTracker builds a
 * tracker per call, remembers the first one as the default and, on first use, publishes install,
 * upgrade or stored crash events. A replacement uncaught exception handler records the last crash
 * message for that check to publish.
 */
package co.telrerix.serverdirect.api;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import co.telrerix.serverdirect.PublishService;
import co.telrerix.serverdirect.impl.PublishServiceImpl;
import co.telrerix.serverdirect.impl.SystemInformation;
import co.telrerix.serverdirect.impl.TrackerImpl;
import co.telrerix.util.SignalLogger;
import co.telrerix.util.SystemClock;
import co.telrerix.util.UserIDChecker;

import javax.annotation.Nullable;

public class SignalInc {

    public static final String SDK_VERSION = "2.0.2";
    static final String INSTALL_KEY = "bt_first_launch";
    static final String VERSION_KEY = "bt_last_version";
    static final String CRASH_KEY = "bt_crash_msg";

    private static SignalInc instance = null;

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static synchronized SignalInc getInstance(Context aContext, SignalConfig aConfig) {
        // aContext must be non-null even when the instance exists, because this runs before the
        // null check.
        final Context appContext = aContext.getApplicationContext();

        if (instance == null) {
            final SystemInformation info = new SystemInformation(appContext);
            final PublishService publisher = PublishServiceImpl.create(appContext, aConfig);

            instance = new SignalInc(aConfig, PreferenceManager.getDefaultSharedPreferences(appContext), publisher, info);
            // Crash logging is on by default; the call also captures the handler that was
            // installed before it.
            instance.setCrashLoggingEnabled(true);

            // Activity lifecycle callbacks exist from API level 14, and registering them needs the
            // application context to be an Application.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Application) appContext).registerActivityLifecycleCallbacks(
                        new SignalLifecycleCallbacks(aConfig, info, publisher));
            }

            SignalLogger.df("Signal", "SignalSDK init: ver: %s, endpoint: %s", SDK_VERSION, aConfig.getEndpoint());
        }

        return instance;
    }

    public static synchronized SignalInc getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must call getInstance(Context, SignalConfig) prior to calling getInstance()");
        }

        return instance;
    }

    public static SignalConfig createConfig(Context aContext) {
        Context appContext = aContext.getApplicationContext();
        String userAgent = System.getProperty("http.agent");

        // fall back to the WebView user agent when the system one is missing
        if (TextUtils.isEmpty(userAgent)) {
            // Constructing a WebView is expected on the main thread, which matters only when the
            // system property is empty.
            userAgent = new WebView(appContext).getSettings().getUserAgentString();
        }

        return new SignalConfig(SDK_VERSION, userAgent);
    }

    private final SignalLogger logger = SignalLogger.getInstance();
    private final SignalConfig config;
    private final SharedPreferences sharedPreferences;
    private final PublishService publishService;
    private final SystemInformation systemInformation;

    @Nullable
    private Tracker defaultTracker;
    /**
     * Set once the first tracker has run checkInstall, so install, upgrade and crash events are
     * published at most once per instance.
     */
    private boolean installChecked;

    SignalInc(
            SignalConfig aConfig,
            SharedPreferences aPrefs,
            PublishService aPublishService,
            SystemInformation aInformation
    ) {
        config = aConfig;
        sharedPreferences = aPrefs;
        publishService = aPublishService;
        systemInformation = aInformation;
    }

    /**
     * Whatever handler was installed before the first setCrashLoggingEnabled call; disabling
     * restores it, and the crash handler delegates to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Unwraps one level. Example: a RuntimeException caused by IllegalStateException("x")
            // is stored as "IllegalStateException: x".
            Throwable actual = e.getCause() != null ? e.getCause() : e;
            String msg = actual.getClass().getSimpleName() + ": " + actual.getMessage();

            // commit() writes synchronously, unlike apply(), so the message is saved before the
            // delegated handler lets the process die.
            sharedPreferences.edit()
                    .putString(CRASH_KEY, msg)
                    .commit();

            Log.e("Signal", "Caught Unhandled Exception", e);
            // Passes the crash on, so the previous handler still does its usual work.
            defaultHandler.uncaughtException(t, e);
        }
    };

    public void setCrashLoggingEnabled(boolean aEnabled) {
        // Captured only once; otherwise a second call after enabling would record exceptionHandler
        // itself as the default.
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        if (aEnabled) {
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        } else {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    public void resetDeviceId() {
        UserIDChecker.reset();
    }

    public Tracker getTracker(@Nullable String aSiteId) {
        // A null or empty aSiteId falls back to the config default; if that is also empty, the
        // call throws NullPointerException.
        String siteId = TextUtils.isEmpty(aSiteId) ? config.getDefaultSiteId() : aSiteId;

        if (TextUtils.isEmpty(siteId)) {
            throw new NullPointerException("No siteId specified");
        }

        // A new tracker is built on every call, even for a repeated site id; only the first
        // becomes the default unless setDefaultTracker replaces it.
        Tracker tracker = new TrackerImpl(config, siteId, publishService, systemInformation, new SystemClock());
        if (defaultTracker == null) {
            defaultTracker = tracker;
        }

        // Only the first tracker ever created runs the install check and publishes its events.
        if (!installChecked) {
            installChecked = true;
            checkInstall(tracker);
        }
        return tracker;
    }

    @Nullable
    public Tracker getDefaultTracker() {
        return defaultTracker;
    }

    public SignalConfig getConfig() {
        return config;
    }

    public void setDefaultTracker(@Nullable Tracker aTracker) {
        defaultTracker = aTracker;
    }

    public boolean isDebug() {
        return logger.isDebug();
    }

    public void setDebug(boolean aDebug) {
        logger.setDebug(aDebug);
    }

    /**
     * Compares the stored install marker and version with the current app version to choose an
     * event, then handles any saved crash.
     */
    void checkInstall(Tracker aTracker) {
        final String curVersion = systemInformation.get(StandardField.ApplicationVersion);
        final SharedPreferences.Editor edit = sharedPreferences.edit();

        String event = null;

        // With no install marker, this publishes install and records both the install time and the
        // version.
        if (!sharedPreferences.contains(INSTALL_KEY)) {
            event = "event:install";
            edit.putLong(INSTALL_KEY, System.currentTimeMillis())
                    .putString(VERSION_KEY, curVersion);
        } else {
            String lastVersion = sharedPreferences.getString(VERSION_KEY, null);
            // A version change publishes upgrade only if an old version was stored; a missing one
            // is just filled in. Example: stored 1.0 and current 1.1 gives event:upgrade, while no
            // stored value gives no event.
            if (!curVersion.equals(lastVersion)) {
                if (lastVersion != null) {
                    event = "event:upgrade";
                }
                edit.putString(VERSION_KEY, curVersion);
            }
        }

        if (event != null) {
            aTracker.publish(event,
                    StandardField.ApplicationName.getName(), systemInformation.get(StandardField.ApplicationName),
                    StandardField.ApplicationVersion.getName(), curVersion
            );
        }

        // A crash message saved by the exception handler is published once and removed in the same
        // edit.
        if (sharedPreferences.contains(CRASH_KEY)) {
            aTracker.publish("event:crash",
                    StandardField.ApplicationName.getName(), systemInformation.get(StandardField.ApplicationName),
                    StandardField.ApplicationVersion.getName(), curVersion,
                    "CrashDescription", sharedPreferences.getString(CRASH_KEY, "Unknown")
            );
            edit.remove(CRASH_KEY);
        }

        // All preference changes go out in one asynchronous apply, after the events are published.
        edit.apply();
    }
}

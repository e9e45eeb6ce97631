/*
 * Counts started activities to tell when the app enters and leaves the foreground. Launch and stop
 * events are published through SignalInc's default tracker, alongside the publish service's
 * onResume and onPause. Each stop is delayed 500 ms on a Timer. During an activity switch, the
 * next start arrives within that window, cancels the stop and suppresses a new launch.
 */
package co.telrerix.serverdirect.api;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import co.telrerix.serverdirect.PublishService;
import co.telrerix.serverdirect.impl.SystemInformation;
import co.telrerix.util.SignalLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

class SignalLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final SignalConfig config;
    private final SystemInformation information;
    private final PublishService publishService;
    /**
     * Started but not yet stopped activities; a start that moves this from 0 marks entering the
     * foreground.
     */
    private final AtomicInteger launched = new AtomicInteger(0);

    private Timer activityTimer = new Timer();
    private TimerTask stopTask;

    public SignalLifecycleCallbacks(SignalConfig aConfig, SystemInformation aInformation, PublishService aPublishService) {
        config = aConfig;
        information = aInformation;
        publishService = aPublishService;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    private void publish(String aEvent) {
        if (config.isLifecycleEventsEnabled()) {
            // Uses the tracker SignalInc holds as default, which the first getTracker call sets;
            // nothing is published when lifecycle events are disabled.
            SignalInc.getInstance().getDefaultTracker()
                    .publish(aEvent,
                            StandardField.ApplicationName.getName(), information.get(StandardField.ApplicationName),
                            StandardField.ApplicationVersion.getName(), information.get(StandardField.ApplicationVersion)
                    );
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        SignalLogger.df("Signal", "-=*=- Activity Started: %s", activity.getLocalClassName());

        boolean ignore = false;

        // a pending stop that is cancelled means the app never really left the foreground
        if (stopTask != null) {
            // cancel() returns true only if the task had not yet run, so ignore is set only for a
            // still-pending stop.
            ignore = stopTask.cancel();
        }

        if (launched.getAndIncrement() == 0) {
            if (!ignore) {
                publish("event:launch");
                publishService.onResume();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        SignalLogger.df("Signal", "-=*=- Activity Stopped: %s", activity.getLocalClassName());

        if (launched.decrementAndGet() <= 0) {
            // Clamps the count back to zero if stops ever outnumber starts.
            launched.set(0);

            stopTask = new TimerTask() {
                @Override
                public void run() {
                    publish("event:stop");
                    publishService.onPause();
                }
            };

            // The 500 ms delay gives the next activity's onActivityStarted time to cancel this
            // task, which otherwise runs on the Timer's own thread.
            activityTimer.schedule(stopTask, 500);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

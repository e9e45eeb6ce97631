package co.telrerix.serverdirect.impl;

import android.content.Context;

import co.telrerix.serverdirect.PublishService;
import co.telrerix.serverdirect.ServerDirectCallback;
import co.telrerix.serverdirect.ServerDirectRequest;
import co.telrerix.serverdirect.ServerDirectResponse;
import co.telrerix.serverdirect.api.SignalConfig;
import co.telrerix.serverdirect.api.StandardField;
import co.telrerix.serverdirect.storage.OfflineEventStore;
import co.telrerix.serverdirect.storage.SQLiteEventDAO;
import co.telrerix.serverdirect.storage.SaveResult;
import co.telrerix.util.AndroidBatteryChecker;
import co.telrerix.util.AndroidConnectivityChecker;
import co.telrerix.util.Clock;
import co.telrerix.util.MultiPublishableChecker;
import co.telrerix.util.PublishableChecker;
import co.telrerix.util.SignalLogger;
import co.telrerix.util.SystemClock;
import co.telrerix.util.UserIDChecker;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Service implementation to manage caching, purging and publishing a client call to the trackers servers
 */
public class PublishServiceImpl implements PublishService {
    /** Types of schedule times.  None, Now or a little time from now */
    enum SCHEDULE_MODE {
        /**
         * NONE schedules no further task. NOW starts the next one at once. WAIT starts it after
         * the configured dispatch interval.
         */
        NONE, NOW, WAIT
    }

    /** Mode of the publisher */
    enum PUBLISH_MODE {
        /** Publisher started, but paused */
        STARTUP,
        /** Limited from publishing (i.e. not in background) */
        PAUSED,
        /** Allowed to Publish. */
        RESUMED
    }

    /** Clock mechanism, used to replace system clock wait mechanisms */
    private final Clock clock;

    /** Signal configuration */
    private final SignalConfig config;

    /** Event storage. */
    private final OfflineEventStore eventStore;

    /** Determines if ready to send events */
    private final PublishableChecker publishableChecker;

    /** Specifies that the publisher should refuse to publish - set this when the app goes background */
    private volatile PUBLISH_MODE publishMode = PUBLISH_MODE.STARTUP;

    /** Set while a task started by startTask is scheduled or running, so a resume adds no second chain */
    private volatile boolean taskPending = false;

    /** Number of times we have failed to send a message */
    private int failedDeliveryRetry = 0;

    /** Number of times we have attempted to send a message */
    private int failedMsgRetry = 0;

    /** Executor service used to launch the publish attempts */
    private final ScheduledExecutorService executor;

    /** Connection storage mechanism.  Used to send messages */
    private final ServerConnection connection;

    /** What event properties are modifiable */
    private final Set<String> MODIFIABLES = new HashSet<>();

    /** Application context */
    private final Context context;

    /**
     * Creates a new PublishService bound to the context and configuration provide
     * @param context to bind service
     * @param config to configure service
     * @return PublishService fully configured and ready to survive Android life cycle
     */
    public static PublishService create(final Context context, final SignalConfig config) {
        final OfflineEventStore eventStore = SQLiteEventDAO.create(context, config);
        // A single thread, so publish attempts never overlap. The retry counters are changed only
        // from callbacks that run inside a task, so they need no locking.
        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        final Clock clock = new SystemClock();

        final PublishableChecker publishableChecker = new MultiPublishableChecker(
                AndroidConnectivityChecker.create(context, config),
                AndroidBatteryChecker.create(context, config),
                new UserIDChecker(context, clock, executor, config.getAdIdTimeout())
        );

        final PublishServiceImpl publishService = new PublishServiceImpl(context, config, clock, eventStore, publishableChecker,
                executor, new ServerConnection(config, clock));
        // This first task runs while the mode is still STARTUP, and startTask refuses every other
        // task until then. Its taskComplete is what moves the mode out of STARTUP.
        executor.schedule(publishService.new PublishTask(), 1, TimeUnit.SECONDS); // check for stored events in 1 second
        return publishService;
    }

    /**
     * Creates a new service with the properties listed.  See static method create for proper setup.
     *
     * @param context used to read standard field values
     * @param config to configure service
     * @param clock to set time
     * @param eventStore that stores events until they are published
     * @param checker to determine if can publish event
     * @param executor to time tasks
     * @param connection used to send notifications
     */
    PublishServiceImpl(final Context context, final SignalConfig config, Clock clock, final OfflineEventStore eventStore,
                       final PublishableChecker checker, final ScheduledExecutorService executor,
                       final ServerConnection connection) {
        this.context = context;
        this.config = config;
        this.clock = clock;
        this.eventStore = eventStore;
        publishableChecker = checker;
        this.executor = executor;
        this.connection = connection;

        // Only the device-id fields are refreshed before a stored event is sent. The entries must
        // be exact constant names, because updateModified turns them back into fields with
        // valueOf.
        this.MODIFIABLES.add(StandardField.DeviceId.toString());
        this.MODIFIABLES.add(StandardField.DeviceIdMD5.toString());
        this.MODIFIABLES.add(StandardField.DeviceIdSHA1.toString());
        this.MODIFIABLES.add(StandardField.DeviceIdSHA256.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long publish(final ServerDirectRequest request) {
        SignalLogger.df("Signal", "Publishing request: %s", request);
        final SaveResult result = eventStore.save(request);

        // An event id of NO_ID means the store refused the event; nothing is scheduled for it.
        if (result.getEventId() == ServerDirectRequest.NO_ID) {
            SignalLogger.df("Store", "Message rejected, queue full: %d", result.getEventsInQueue());
        } else if (result.getEventsInQueue() == 1) {
            SignalLogger.v("Signal", "Launching task");
            // The task takes the event from the store, as a task that a just-finished send queued
            // may do too; on the single thread the second finds it deleted, so it is sent once.
            startTask(null, 0);
        }

        return result.getEventId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Resuming never leaves STARTUP; only PAUSED becomes RESUMED here.
        if (publishMode==PUBLISH_MODE.PAUSED) {
            publishMode = PUBLISH_MODE.RESUMED;
        }

        if (eventStore.getQueueSize() > 0 && !taskPending) {
            SignalLogger.v("Signal", "Publisher resumed - starting task");
            startTask(null, 0);
        } else {
            SignalLogger.v("Signal", "Publisher resumed");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        SignalLogger.v("Signal", "Publisher paused");
        publishMode = PUBLISH_MODE.PAUSED;
    }

    /**
     * Begin the publishing task.
     *
     * @param request to publish or NULL if requesting the next request
     * @param delay time to delay the publishing attempt
     */
    private void startTask(@Nullable final ServerDirectRequest request, long delay) {
        // While in STARTUP the task is dropped, not queued. The event stays in the store for the
        // first task to pick up. delay is in seconds.
        if (publishMode==PUBLISH_MODE.STARTUP) {
            SignalLogger.v("Signal", "Task rejected - SDK initializing");
        } else if (delay > 0) {
            taskPending = true;
            executor.schedule(new PublishTask(request), delay, TimeUnit.SECONDS);
        } else {
            taskPending = true;
            executor.execute(new PublishTask(request));
        }
    }

    /**
     * Publishing runnable that attempts to publish a request to the server or fetches the next
     * request
     */
    class PublishTask implements Runnable, ServerDirectCallback {
        /** Request to publish.  When null, fetches the next request.  If connected and it receives a
         * non-null request, it provides the request to the server.  When no event found, or error,
         * schedules next task (default configured time or now).
         */
        private ServerDirectRequest request;

        /**
         * Creates a task to publish the next stored event
         */
        PublishTask() {
            request = null;
        }

        /**
         * Create a task to publish the requested event
         *
         * @param request to publish
         */
        PublishTask(final ServerDirectRequest request) {
            this.request = request;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            try {
                SignalLogger.vf("Signal", "PublishTask.run(%s)", request == null ? "none" : Long.toString(request.getId()));
                // Connectivity, battery and user-id checks must all pass. Otherwise the task tries
                // again after the dispatch interval.
                if (!publishableChecker.canPublish()) {
                    taskComplete(SCHEDULE_MODE.WAIT);
                    return;
                }

                // record must not be null, ensure pulled from database
                if (request == null) {
                    request = eventStore.getNextEvent();
                    if (request == null) {
                        SignalLogger.d("Store", "No events in queue");
                        taskComplete(SCHEDULE_MODE.NONE);
                        return;
                    }

                    // An expired event is deleted and the next one is fetched at once.
                    if (!validateEvent(request)) {
                        eventStore.deleteEvent(request.getId());
                        taskComplete(SCHEDULE_MODE.NOW);
                        return;
                    }

                    request = updateModified(request);
                }

                // Both failure counters go into the retry header. The header is added only when
                // their sum is above 0.
                connection.send(request, this, failedMsgRetry + failedDeliveryRetry);
            } catch (Exception e) {
                SignalLogger.e("Signal", "Task Failure", e);
                taskComplete(SCHEDULE_MODE.WAIT);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onComplete(ServerDirectResponse response) {
            SignalLogger.df("Signal", "Response received: %s", response);
            SCHEDULE_MODE mode = SCHEDULE_MODE.NOW;
            switch (response.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    // The response carries the request id, so the stored event is removed.
                    eventStore.deleteEvent(response.getId());
                    failedDeliveryRetry = 0;
                    failedMsgRetry = 0;
                    break;
                // Transient gateway errors keep the event and retry it after the interval.
                // failedDeliveryRetry is not capped.
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                case HttpURLConnection.HTTP_UNAVAILABLE:
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    failedDeliveryRetry++;
                    mode = SCHEDULE_MODE.WAIT;
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                    // The counter is compared before it is incremented. With a retry count of 3,
                    // the first three 500s are retried and the fourth deletes the event, so it is
                    // sent four times.
                    if (failedMsgRetry++ < config.getMessageRetryCount()) {
                        SignalLogger.df("Signal", "Retrying message: %d", response.getId());
                        mode = SCHEDULE_MODE.WAIT;
                    } else {
                        SignalLogger.df("Signal", "Request exceeded retry(%d): %d", config.getMessageRetryCount(), response.getId());
                        // failedDeliveryRetry is left as it is here; only a success resets it.
                        failedMsgRetry = 0;
                        eventStore.deleteEvent(response.getId());
                    }

                    break;
                default:
                    SignalLogger.df("Signal", "Unexpected response: %d for %d", response.getResponseCode(), response.getId());
                    // Any other code (for example a 4xx) keeps the event stored and stops the
                    // chain. onResume starts a new task when the queue is not empty.
                    mode = SCHEDULE_MODE.NONE;
            }

            taskComplete(mode);
        }

        /**  {@inheritDoc} */
        @Override
        public void onError(Exception exception, ServerDirectRequest request) {
            // I/O failures count the same way as gateway errors.
            failedDeliveryRetry++;
            SignalLogger.d("Signal", "Error occurred", exception);
            taskComplete(SCHEDULE_MODE.WAIT);
        }
    }

    /**
     * Task complete - set up the next task
     *
     * @param mode indicating scheduling mode for the next task
     */
    void taskComplete(final SCHEDULE_MODE mode) {
        // Whatever the outcome, the first completed task ends STARTUP; after that, startTask
        // accepts tasks. If onPause already set PAUSED, that mode is kept.
        if (publishMode==PUBLISH_MODE.STARTUP) {
            publishMode = PUBLISH_MODE.RESUMED;
        }

        switch (mode) {
            case WAIT:
                final long interval = config.getDispatchInterval();
                // When paused with background publishing off, nothing is scheduled and the chain
                // stops until onResume.
                if (!(config.isPublishInBackground()) && publishMode == PUBLISH_MODE.PAUSED) {
                    SignalLogger.df("Store", "Paused, or would schedule next update: %d sec", interval);
                    taskPending = false;
                } else {
                    SignalLogger.df("Store", "Scheduling next update: %d sec", interval);
                    startTask(null, interval);
                }
                break;
            case NOW:
                if (!(config.isPublishInBackground()) && publishMode == PUBLISH_MODE.PAUSED) {
                    SignalLogger.d("Store", "Paused, or would schedule next update");
                    taskPending = false;
                } else {
                    SignalLogger.d("Store", "Scheduling next update: Now");
                    startTask(null, 0);
                }
                break;
            case NONE:
                SignalLogger.d("Store", "Not scheduling next update");
                taskPending = false;
        }
    }

    /**
     * Validate the publish request
     *
     * @param request to publish
     * @return true if request still valid for publish
     */
    private boolean validateEvent(ServerDirectRequest request) {
        // check that event hasn't expired
        long checkTime = clock.currentTimeMillis() - (config.getMessageExpiration() * 1000L);
        // Expiration is in seconds. With 86400, events that occurred more than 24 hours before now
        // are dropped. An event exactly at checkTime is kept.
        if (request.getOccurred() < checkTime) {
            SignalLogger.df("Store", "Event has expired: %d > %d | id: %s | event: %s", request.getOccurred(), checkTime,
                    request.getId(), request.getEvent());
            return  false;
        }

        return true;
    }

    /**
     * Checks if a request has modified fields and if so, returns a new request with the
     * updated data.
     *
     * @param request to update
     * @return the ServerDirectRequest with all modified data updated
     */
    private ServerDirectRequest updateModified(ServerDirectRequest request) {
        // Returns the same instance when nothing changed.
        final Map<String, String> reqData =  request.getData();
        if (!containsAny(MODIFIABLES, reqData.keySet()))
            return request;

        boolean modified = false;
        final Map <String, String> newData = new HashMap<>(reqData);
        for (Map.Entry<String, String> n : reqData.entrySet()) {
            if (MODIFIABLES.contains(n.getKey())) {
                // Cannot throw for an unknown name, because MODIFIABLES holds only constant names.
                StandardField stdFld = StandardField.valueOf(n.getKey());
                final String stdFldValue = stdFld.getValue(context);
                if (!n.getValue().equals(stdFldValue)) {
                    // getName equals the existing key, so this overwrites that entry rather than
                    // adding a new one.
                    newData.put(stdFld.getName(), stdFldValue);
                    modified = true;
                }
            }
        }

        if (modified) {
            // Keeps the stored id and the occurrence time, so the delete on response and the
            // expiry check still refer to the stored event.
            return (new ServerDirectRequestImpl(request.getId(), request.getSiteId(), request.getEvent(), newData, request.getOccurred()));
        } else {
            return request;
        }
    }

    /**
     * Returns true if any element of s1 is in s2.
     */
    private boolean containsAny(Set<String> s1, Set<String> s2) {
        for (String s : s1) {
            if (s2.contains(s)) return true;
        }

        return false;
    }
}

/*
 * Turns each publish call into one ServerDirectRequestImpl and hands it to the PublishService;
 * nothing is queued or sent here. Standard field values are looked up through the shared
 * SystemInformation at the moment of publishing. The tracker's own extra fields live in concurrent
 * collections, so one thread can add to them while another publishes. The debug switch is not per
 * tracker: it goes to the single SignalLogger.
 */
package co.telrerix.serverdirect.impl;

import co.telrerix.serverdirect.PublishService;
import co.telrerix.serverdirect.api.SignalConfig;
import co.telrerix.serverdirect.api.StandardField;
import co.telrerix.serverdirect.api.Tracker;
import co.telrerix.util.Clock;
import co.telrerix.util.SignalLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracker bound to one site. Each publish sends the standard fields, then the custom fields, of
 * the configuration and of this tracker, then the event's own data; a later value of the same name
 * wins.
 */
public class TrackerImpl implements Tracker {

    private final SignalConfig config;
    private final String siteId;
    private final PublishService publishService;
    private final SystemInformation systemInformation;
    private final Clock clock;

    /**
     * Being a set, it keeps one entry when a field is added twice, and the loop in
     * addStandardValues iterates over a snapshot taken when the loop starts.
     */
    private final Set<StandardField> standardFields = new CopyOnWriteArraySet<>();
    /**
     * ConcurrentHashMap takes no null names or values, so addCustomField with either one null
     * throws NullPointerException.
     */
    private final Map<String, String> customFields = new ConcurrentHashMap<>();

    public TrackerImpl(SignalConfig aConfig, String aSiteId, PublishService aPublishService,
                       SystemInformation aSystemInformation, Clock aClock) {
        config = aConfig;
        siteId = aSiteId;
        publishService = aPublishService;
        systemInformation = aSystemInformation;
        clock = aClock;
    }

    @Override
    public String getSiteId() {
        return siteId;
    }

    @Override
    public boolean isDebug() {
        return SignalLogger.getInstance().isDebug();
    }

    @Override
    public void setDebug(boolean debug) {
        SignalLogger.getInstance().setDebug(debug);
    }

    /**
     * The values are taken as name, value pairs; an odd last name is left out.
     */
    @Override
    public void publish(String eventKey, String... values) {
        final Map<String, String> data = new HashMap<>();
        // Example: ("a", "1", "b") has length 3. At i = 0 the pair a=1 is stored, then 2 + 1 < 3
        // fails and b is dropped. Passing no values gives empty data.
        for (int i = 0; i + 1 < values.length; i += 2) {
            data.put(values[i], values[i + 1]);
        }
        publish(eventKey, data);
    }

    @Override
    public void publish(String eventKey, Map<String, String> data) {
        final Map<String, String> fields = new HashMap<>();
        // Each later step overwrites names already present. With channel=store in the
        // configuration and channel=web in the event data, web is sent; the same goes for a custom
        // field named like a standard one.
        addStandardValues(fields, config.getStandardFields());
        addStandardValues(fields, standardFields);
        fields.putAll(config.getCustomFields());
        fields.putAll(customFields);
        fields.putAll(data);

        // The time comes from the injected clock here, so it records when publish was called, not
        // when the request is sent.
        publishService.publish(new ServerDirectRequestImpl(siteId, eventKey, fields, clock.currentTimeMillis()));
    }

    /**
     * A field whose value is null is left out.
     */
    private void addStandardValues(Map<String, String> aFields, Set<StandardField> aStandardFields) {
        for (StandardField field : aStandardFields) {
            final String value = systemInformation.get(field);
            if (value != null) {
                aFields.put(field.getName(), value);
            }
        }
    }

    @Override
    public void addStandardFields(StandardField... fields) {
        Collections.addAll(standardFields, fields);
    }

    @Override
    public void addCustomField(String name, String value) {
        customFields.put(name, value);
    }
}

package co.telrerix.serverdirect.api;

import java.util.Map;

/**
 * Provides the development kit's API to be used by the client.
 */
public interface Tracker {

    /**
     * @return the siteId binding publications
     */
    String getSiteId();

    /**
     * Determine whether debug logging is enabled for this component.
     *
     * @return debug enabled this component
     */
    boolean isDebug();

    /**
     * Configures whether debug logging is enabled for this component.
     *
     * @param debug enabled status
     */
    void setDebug(final boolean debug);

    /**
     * Publish an event to the Signal servers
     *
     * @param eventKey the event to publish
     * @param values initial set of data to associate with the event.  If provided, must be specified as
     *                pairs.
     */
    void publish(final String eventKey, final String... values);

    /**
     * Publish an event to the Signal servers
     *
     * @param eventKey the event to publish
     * @param data initial set of data to associate with the event.
     */
    void publish(final String eventKey, final Map<String, String> data);

    /**
     * Add standard fields to be added to each publish call automatically
     *
     * @param fields to add
     */
    void addStandardFields(final StandardField... fields);

    /**
     * Add custom values to be added to each publish call automatically
     *
     * @param name of value to add
     * @param value of values to add
     */
    void addCustomField(final String name, final String value);
}

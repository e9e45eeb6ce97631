/*
 * Read-only view of an event, data map, timestamp and site id, with a settable id; NO_ID is -1.
 */
package co.telrerix.serverdirect;

import java.util.Map;

public interface ServerDirectRequest {

    long NO_ID = -1;

    long getId();
    void setId(long aId);

    long getOccurred();

    String getEvent();

    Map<String, String> getData();

    String getSiteId();
}

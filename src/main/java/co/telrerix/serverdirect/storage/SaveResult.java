/*
 * Returned by OfflineEventStore.save, eventsInQueue is the count after the new event when it was
 * stored, and the unchanged count when it was refused.
 */
package co.telrerix.serverdirect.storage;

/**
 * The outcome of storing an event: its id, or -1 when it was refused, and the count of stored
 * events.
 */
public class SaveResult {

    private final long eventId;
    private final int eventsInQueue;

    public SaveResult(long aEventId, int aEventsInQueue) {
        eventId = aEventId;
        eventsInQueue = aEventsInQueue;
    }

    public long getEventId() {
        return eventId;
    }

    public int getEventsInQueue() {
        return eventsInQueue;
    }
}

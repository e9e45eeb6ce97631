/*
 * Used in this order: save a request, read the oldest one with getNextEvent, then deleteEvent its
 * id once it is done with.
 */
package co.telrerix.serverdirect.storage;

import co.telrerix.serverdirect.ServerDirectRequest;

import javax.annotation.Nullable;

/**
 * Keeps events until they are published.
 */
public interface OfflineEventStore {

    /**
     * Stores the event and sets its id on the request.
     *
     * @return the new id and the count of stored events, or id -1 when the queue is full
     */
    SaveResult save(ServerDirectRequest aRequest);

    int getQueueSize();

    /**
     * @return the oldest stored event with its data, or null when there is none
     */
    @Nullable
    ServerDirectRequest getNextEvent();

    /**
     * Removes the event with this id together with its data.
     */
    void deleteEvent(long aId);
}

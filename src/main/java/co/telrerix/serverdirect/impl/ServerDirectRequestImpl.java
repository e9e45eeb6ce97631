package co.telrerix.serverdirect.impl;

import co.telrerix.serverdirect.ServerDirectRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Represent a Signal event along with the data associated with the event,
 * the siteId, and the id stored in the database.  The id is used to link event to its associated
 * data elements.
 */
public class ServerDirectRequestImpl implements ServerDirectRequest {

    /**
     * Creates a publication with the siteId, referer, and associated data provided.
     * The id is not yet assigned and the current time is used as the time of occurrence.
     *
     * @param siteId binding the publish to the service
     * @param referer that identifies event of interest
     * @param fields associated with event
     */
    public ServerDirectRequestImpl(String siteId, String referer, Map<String, String> fields) {
        // NO_ID marks an id not yet assigned by the offline store. The current time becomes the
        // occurrence time.
        this(NO_ID, siteId, referer, fields, System.currentTimeMillis());
    }

    /**
     * Creates a publication with the siteId, referer, and associated data provided.
     * The id is not yet assigned.
     *
     * @param siteId binding the publish to the service
     * @param referer that identifies event of interest
     * @param fields associated with event
     * @param occurred time the event occurred
     */
    public ServerDirectRequestImpl(final String siteId, final String referer, final Map<String, String> fields,
                                   long occurred) {
        this(NO_ID, siteId, referer, fields, occurred);
    }


    /**
     * Creates a publication with the id, siteId, referer, and associated data provided
     *
     * @param id stored in the offline store
     * @param siteId binding the publish to the service
     * @param referer that identifies event of interest
     * @param fields associated with event
     * @param occurred time the event occurred
     */
    public ServerDirectRequestImpl(long id, final String siteId, final String referer,
                                   final Map<String, String> fields, long occurred) {
        this.id = id;
        this.siteId = siteId;
        this.event = referer;
        // This is a read-only view backed by the caller's map. Later changes to that map still
        // show through, and they affect equals and hashCode.
        this.data = Collections.unmodifiableMap(fields);
        this.occurred = occurred;
    }

    /** {@inheritDoc} */
    @Override
    public long getId() {
        return id;
    }

    /** {@inheritDoc} */
    @Override
    public void setId(final long id) {
        // id is part of equals and hashCode. Changing it changes the hash, so an instance must not
        // sit in a hash-based collection across setId.
        this.id = id;
    }

    /** {@inheritDoc} */
    @Override
    public long getOccurred() {
        return occurred;
    }

    /** {@inheritDoc} */
    @Override
    public String getEvent() {
        return event;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getData() {
        return data;
    }

    /** {@inheritDoc} */
    @Override
    public String getSiteId() {
        return siteId;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Combines the same attributes that equals compares. id and occurred are boxed, so their
        // own hashCode is used.
        int hash = 23;

        Object[] attributes = significantAttributes();
        for (int i = 0; i < attributes.length; i++) {
            hash = hash * 17 + attributes[i].hashCode();
        }

        return hash;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {return false;}
        if (obj == this) {return true;}
        // Accepts instances of this class or a subclass.
        if (!getClass().isAssignableFrom(obj.getClass())) {return false;}
        ServerDirectRequestImpl other = getClass().cast(obj);
        // Arrays.equals compares element by element, so data maps match by content, not identity.
        return Arrays.equals(significantAttributes(), other.significantAttributes());
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(getClass().getSimpleName()).append(" [")
                .append("id:").append(id)
                .append(", event:").append(event)
                .append(", at:").append(occurred)
                .append(", siteId:").append(siteId)
                .append(", data:").append(data)
                .append("]}");

        return sb.toString();
    }

    /**
     * Retrieve the significant attributes of the request as an array.  Allows hashCode and equals
     * to use same code.
     *
     * @return attributes of the object as a list.
     */
    Object[] significantAttributes() {
        // equals and hashCode both use this array; adding an attribute here changes both.
        return new Object[] {
                id,
                siteId,
                event,
                data,
                occurred,
        };
    }

    /** Data associated with the Referer. */
    private final Map<String, String> data;

    /** Referer used to identify the event. */
    private final String event;

    /** Site the publication is bound to. */
    private final String siteId;

    /** Time the event occurred. */
    private final long occurred;

    /** persistence id bound to the request. */
    private volatile long id;
}

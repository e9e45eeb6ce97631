/*
 * Carries what came back for one sent request: the id it answered, the HTTP status code and
 * message, and the two counts. Every field is final and set only by the constructor, so an
 * instance never changes once built, and the getters only read the fields back.
 */
package co.telrerix.serverdirect.impl;

import co.telrerix.serverdirect.ServerDirectResponse;

/**
 * The server's answer to one request.
 */
public class ServerDirectResponseImpl implements ServerDirectResponse {

    /**
     * @param id of the request answered
     * @param responseCode HTTP status code
     * @param details HTTP status message
     * @param tagsFired count of tags fired
     * @param pagesMatched count of pages matched
     */
    public ServerDirectResponseImpl(long id, int responseCode, String details, int tagsFired, int pagesMatched) {
        this.id = id;
        this.responseCode = responseCode;
        this.details = details;
        this.tagsFired = tagsFired;
        this.pagesMatched = pagesMatched;
    }

    /** {@inheritDoc} */
    @Override
    public long getId() {
        return id;
    }

    /** {@inheritDoc} */
    @Override
    public int getResponseCode() {
        return responseCode;
    }

    /** {@inheritDoc} */
    @Override
    public String getDetails() {
        return details;
    }

    /** {@inheritDoc} */
    @Override
    public int getTagsFired() {
        return tagsFired;
    }

    /** {@inheritDoc} */
    @Override
    public int getPagesMatched() {
        return pagesMatched;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The class name comes from getClass, so a subclass prints its own name, and a null
        // details prints as null. Example: id 7, code 200, details OK and counts 3 and 1 give
        // {ServerDirectResponseImpl [id:7, code:200, details:OK, tagsFired:3, pagesMatched:1]}.
        return "{" + getClass().getSimpleName() + " [id:" + id + ", code:" + responseCode + ", details:" + details
                + ", tagsFired:" + tagsFired + ", pagesMatched:" + pagesMatched + "]}";
    }

    private final long id;
    private final int responseCode;
    private final String details;
    private final int tagsFired;
    private final int pagesMatched;
}

/*
 * Read-only result exposing an id, response code, details text and two counts.
 */
package co.telrerix.serverdirect;

public interface ServerDirectResponse {

    long getId();

    int getResponseCode();
    String getDetails();

    int getTagsFired();
    int getPagesMatched();
}

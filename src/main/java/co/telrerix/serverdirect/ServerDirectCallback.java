/*
 * Callback contract receiving a response on completion, or an exception with its request.
 */
package co.telrerix.serverdirect;

public interface ServerDirectCallback {
    void onComplete(ServerDirectResponse aResponse);
    void onError(Exception aException, ServerDirectRequest aRequest);
}

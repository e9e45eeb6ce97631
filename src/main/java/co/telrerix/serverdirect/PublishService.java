/*
 * Declares publishing a request for a long result, plus resume/pause hooks.
 */
package co.telrerix.serverdirect;

public interface PublishService {

    long publish(ServerDirectRequest aRequest);

    void onResume();
    void onPause();
}

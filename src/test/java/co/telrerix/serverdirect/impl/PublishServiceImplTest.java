/*
 * Checks, against a local TestCollector, how the publisher built by PublishServiceImpl.create
 * sends, retries, holds and drops events. Each test builds a fresh service from a config aimed at
 * that collector, publishes events, and reads what arrived, in order, with assertTaken.
 * assertTaken also checks the X-BT-Retry header, which is absent on a first send and starts with
 * the retry number and a slash on a retry. setUp must run before create so that the endpoint
 * exists, and tearDown closes the collector after every test.
 */
package co.telrerix.serverdirect.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.telrerix.serverdirect.PublishService;
import co.telrerix.serverdirect.ServerDirectRequest;
import co.telrerix.serverdirect.TestCollector;
import co.telrerix.serverdirect.api.SignalConfig;
import co.telrerix.serverdirect.api.SignalInc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The publisher's answers, as PublishServiceImpl.create joins it, against a local collector.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishServiceImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestCollector collector;
    private SignalConfig config;

    @Before
    public void setUp() throws Exception {
        collector = new TestCollector();
        // The dispatch interval of 2 is what the 1900 ms bound in
        // gatewayAndIoErrorsRetryAfterTheInterval measures, with 100 ms left for timer slack.
        config = SignalInc.createConfig(app).setEndpoint(collector.endpoint()).setDispatchInterval(2);
    }

    @After
    public void tearDown() {
        collector.close();
    }

    /**
     * Every event has site "site" and one field k=v. The explicit occurred time lets a test date
     * an event in the past.
     */
    private static ServerDirectRequest event(String aName, long aOccurred) {
        return new ServerDirectRequestImpl("site", aName, Collections.singletonMap("k", "v"), aOccurred);
    }

    private static ServerDirectRequest event(String aName) {
        return event(aName, System.currentTimeMillis());
    }

    /**
     * A null aRetry demands no X-BT-Retry header at all; otherwise the header only has to start
     * with it, so "1/" matches a first retry whatever follows the slash.
     */
    private void assertTaken(String aEvent, String aRetry) throws InterruptedException {
        final TestCollector.Received received = collector.take();
        assertEquals(aEvent, received.event);
        if (aRetry == null) {
            assertNull(received.headers.get("X-BT-Retry"));
        } else {
            assertTrue(received.headers.get("X-BT-Retry").startsWith(aRetry));
        }
    }

    @Test
    public void serverErrorsRetryUpToTheRetryCountThenDrop() throws Exception {
        // With a retry count of 1, the 500 and then the 501 give one first send plus one retry.
        // event:b arriving next with no retry header shows that event:a was dropped, not retried
        // again.
        final PublishService service = PublishServiceImpl.create(app, config.setMessageRetryCount(1));
        collector.answer(500, 501);
        service.publish(event("event:a"));
        assertTaken("event:a", null);
        assertTaken("event:a", "1/");

        service.publish(event("event:b"));
        assertTaken("event:b", null);
    }

    @Test
    public void gatewayAndIoErrorsRetryAfterTheInterval() throws Exception {
        final PublishService service = PublishServiceImpl.create(app, config);
        // Both answers, 503 and then -1, are followed by a retry, so event:a is seen three times:
        // first send, "1/" and "2/".
        collector.answer(503, -1);
        service.publish(event("event:a"));
        assertTaken("event:a", null);
        // A resume while the retry is pending starts no second chain.
        service.onResume();
        // Timed from the arrival of the first send, so the bound checks that the retry waited out
        // the interval and was not hurried by the onResume above.
        final long failed = System.currentTimeMillis();
        assertTaken("event:a", "1/");
        assertTrue(System.currentTimeMillis() - failed >= 1900);
        assertTaken("event:a", "2/");

        service.publish(event("event:b"));
        assertTaken("event:b", null);
    }

    @Test
    public void pausedRetriesAndOtherCodesWaitForTheNextResume() throws Exception {
        final PublishService service = PublishServiceImpl.create(app, config);
        // While paused, the first send still goes out at once. Its 503 answer is not retried on
        // its own, since 2.5 s of silence, longer than the interval, passes with no retry.
        service.onPause();
        Thread.sleep(1500);
        collector.answer(503, 404);
        service.publish(event("event:a"));
        assertTaken("event:a", null);
        collector.assertNothingWithin(2500);

        // Each retry here appears only after an onResume.
        service.onResume();
        assertTaken("event:a", "1/");
        collector.assertNothingWithin(2500);
        // The 404 answer also waits for a resume, and its retry again carries a header starting
        // with "1/", not "2/".
        service.onResume();
        assertTaken("event:a", "1/");
    }

    @Test
    public void startupHoldsEventsThenDropsExpiredOnesAndAFullQueueRefuses() throws Exception {
        final long created = System.currentTimeMillis();
        // Expiration 60 with a queue of 2. The first event is dated 61000 ms before creation, and
        // the third publish gets -1 because two are already queued. Nothing arrives before about
        // 900 ms after create; then only event:fresh arrives, and the expired event is not sent in
        // the following second.
        final PublishService service = PublishServiceImpl.create(app, config.setMessageExpiration(60).setMaxQueuedMessages(2));
        assertTrue(service.publish(event("event:expired", created - 61000)) > 0);
        assertTrue(service.publish(event("event:fresh")) > 0);
        assertEquals(-1, service.publish(event("event:full")));

        assertTaken("event:fresh", null);
        assertTrue(System.currentTimeMillis() - created >= 900);
        collector.assertNothingWithin(1000);
    }

    @Test
    public void anEventPublishedRightAfterASendIsSentOnce() throws Exception {
        final PublishService service = PublishServiceImpl.create(app, config);
        // Each of 100 rounds publishes after a sleep of 0 to 3 ms and must take exactly that event
        // with no retry header, so a lost or doubled send would show as the wrong event at a later
        // take.
        for (int i = 0; i < 100; i++) {
            // Publishes at varying times around the end of the previous send.
            Thread.sleep(i % 4);
            service.publish(event("event:" + i));
            assertTaken("event:" + i, null);
        }
    }
}

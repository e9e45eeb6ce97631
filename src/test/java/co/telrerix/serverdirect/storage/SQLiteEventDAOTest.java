/*
 * Checks that the SQLite-backed OfflineEventStore hands out events oldest first, deletes them by
 * id and refuses saves beyond setMaxQueuedMessages. A save returns a SaveResult with the stored
 * event's id and the queue size after it; a refused save gives id -1 and leaves the size
 * unchanged.
 */
package co.telrerix.serverdirect.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.telrerix.serverdirect.ServerDirectRequest;
import co.telrerix.serverdirect.api.SignalInc;
import co.telrerix.serverdirect.impl.ServerDirectRequestImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SQLiteEventDAOTest {

    @Test
    public void givesTheOldestEventFirstDeletesAndRefusesWhenFull() {
        final OfflineEventStore store = SQLiteEventDAO.create(RuntimeEnvironment.getApplication(),
                SignalInc.createConfig(RuntimeEnvironment.getApplication()).setMaxQueuedMessages(2));
        final ServerDirectRequest later = new ServerDirectRequestImpl("site", "event:later", Collections.singletonMap("k", "2"), 200);
        // sooner is saved second but has the earlier time (100 against 200), so getNextEvent
        // returns it first: order follows the occurred time, not the order of insertion.
        final ServerDirectRequest sooner = new ServerDirectRequestImpl("site", "event:sooner", Collections.singletonMap("k", "1"), 100);
        assertEquals(1, store.save(later).getEventsInQueue());
        final SaveResult saved = store.save(sooner);
        assertEquals(2, saved.getEventsInQueue());
        assertEquals(saved.getEventId(), sooner.getId());

        // At the limit of 2, even an older event (50) is refused rather than displacing a queued
        // one.
        final SaveResult refused = store.save(new ServerDirectRequestImpl("site", "event:full", Collections.emptyMap(), 50));
        assertEquals(-1, refused.getEventId());
        assertEquals(2, refused.getEventsInQueue());

        assertEquals(sooner, store.getNextEvent());
        store.deleteEvent(sooner.getId());
        assertEquals(later, store.getNextEvent());
        store.deleteEvent(later.getId());
        // An empty store gives null and a size of 0.
        assertNull(store.getNextEvent());
        assertEquals(0, store.getQueueSize());
    }
}

/*
 * Stores each request as one events row plus one event_data row per data entry, all written in one
 * transaction, and rebuilds it on read by looking up the data through the event id. The queue
 * limit comes from the SignalConfig and is checked on save against the current row count. Every
 * public method is synchronized on the instance, so the count taken in save and the inserts that
 * follow are not interleaved with other calls on the same object.
 */
package co.telrerix.serverdirect.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.telrerix.serverdirect.ServerDirectRequest;
import co.telrerix.serverdirect.api.SignalConfig;
import co.telrerix.serverdirect.impl.ServerDirectRequestImpl;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * SQLite store: one row an event, and its data in a second table linked by the event's id.
 */
public class SQLiteEventDAO extends SQLiteOpenHelper implements OfflineEventStore {

    static final String DATABASE_NAME = "signal_events.db";
    static final int DATABASE_VERSION = 1;

    private final SignalConfig config;

    SQLiteEventDAO(Context aContext, SignalConfig aConfig) {
        super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
        config = aConfig;
    }

    public static OfflineEventStore create(Context aContext, SignalConfig aConfig) {
        return new SQLiteEventDAO(aContext, aConfig);
    }

    @Override
    public void onCreate(SQLiteDatabase aDb) {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted event, so an id handed out
        // by save never names a later event.
        aDb.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, site_id TEXT NOT NULL, "
                + "event TEXT NOT NULL, occurred INTEGER NOT NULL)");
        // value may be NULL because the data map may hold null values; a name is always required.
        aDb.execSQL("CREATE TABLE event_data (event_id INTEGER NOT NULL REFERENCES events(id), "
                + "name TEXT NOT NULL, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
    }

    @Override
    public synchronized SaveResult save(ServerDirectRequest aRequest) {
        final SQLiteDatabase db = getWritableDatabase();
        final int count = getQueueSize();
        // Example: with a limit of 100 and 100 rows stored, nothing is written, the request keeps
        // its id unset, and the result carries NO_ID and 100.
        if (count >= config.getMaxQueuedMessages()) {
            return new SaveResult(ServerDirectRequest.NO_ID, count);
        }

        // If any insert throws, the finally block ends the transaction without it being marked
        // successful. The event row and any data rows already written are then rolled back
        // together.
        db.beginTransaction();
        try {
            final ContentValues event = new ContentValues();
            event.put("site_id", aRequest.getSiteId());
            event.put("event", aRequest.getEvent());
            event.put("occurred", aRequest.getOccurred());
            final long id = db.insertOrThrow("events", null, event);

            for (Map.Entry<String, String> entry : aRequest.getData().entrySet()) {
                final ContentValues data = new ContentValues();
                data.put("event_id", id);
                data.put("name", entry.getKey());
                data.put("value", entry.getValue());
                db.insertOrThrow("event_data", null, data);
            }
            db.setTransactionSuccessful();
            // The id is set on the request only after all the writes succeed, and the count
            // returned includes the new event.
            aRequest.setId(id);
            return new SaveResult(id, count + 1);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized int getQueueSize() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "events");
    }

    @Override
    @Nullable
    public synchronized ServerDirectRequest getNextEvent() {
        final SQLiteDatabase db = getReadableDatabase();
        // The query orders by occurred, then by id, and limits to one row. That gives the oldest
        // event, and a tie in the same millisecond goes to the one inserted first.
        try (Cursor event = db.query("events", new String[] {"id", "site_id", "event", "occurred"},
                null, null, null, null, "occurred, id", "1")) {
            if (!event.moveToFirst()) {
                return null;
            }

            final long id = event.getLong(0);
            final Map<String, String> data = new HashMap<>();
            try (Cursor values = db.query("event_data", new String[] {"name", "value"}, "event_id = ?",
                    new String[] {Long.toString(id)}, null, null, null)) {
                // When two rows have the same name, whichever is read last wins, and a NULL value
                // comes back as null.
                while (values.moveToNext()) {
                    data.put(values.getString(0), values.getString(1));
                }
            }
            // Column positions follow the projection above: 1 is site_id, 2 is event, 3 is
            // occurred.
            return new ServerDirectRequestImpl(id, event.getString(1), event.getString(2), data, event.getLong(3));
        }
    }

    @Override
    public synchronized void deleteEvent(long aId) {
        final SQLiteDatabase db = getWritableDatabase();
        final String[] args = {Long.toString(aId)};
        db.beginTransaction();
        try {
            // The data rows go first, then the event, in one transaction; an id that is not stored
            // deletes nothing and raises no error.
            db.delete("event_data", "event_id = ?", args);
            db.delete("events", "id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

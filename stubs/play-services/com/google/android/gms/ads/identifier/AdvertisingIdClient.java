/*
 * A plain stand-in for Google Play services' AdvertisingIdClient, which no registry here serves.
 * The app that uses the library brings the real one; this one is left out of the library's jar.
 * It holds only what UserIDChecker calls: the id is a UUID made once per process, and ad
 * tracking is not limited unless a test's own call says so.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();
    private static volatile boolean limitAdTracking = false;

    /** Only a test calls this. */
    public static void setLimitAdTrackingEnabled(boolean aLimit) {
        limitAdTracking = aLimit;
    }

    /**
     * The context is ignored and the call never blocks or fails here, unlike the library, which
     * throws IllegalStateException when called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context aContext) throws IOException {
        return new Info(ID, limitAdTracking);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String aId, boolean aLimitAdTracking) {
            id = aId;
            limitAdTracking = aLimitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}

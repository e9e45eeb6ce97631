/*
 * Gives milliseconds since the epoch from System.currentTimeMillis, so it follows any change to
 * the device clock.
 */
package co.telrerix.util;

/**
 * The system's wall clock.
 */
public class SystemClock implements Clock {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}

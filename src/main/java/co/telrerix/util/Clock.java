/*
 * TrackerImpl stamps requests with it, and UserIDChecker measures its lookup timeout with it.
 */
package co.telrerix.util;

/**
 * Source of the current time, so that timing can be replaced.
 */
public interface Clock {
    long currentTimeMillis();
}

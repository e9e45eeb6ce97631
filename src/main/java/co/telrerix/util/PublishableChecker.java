/*
 * Implemented by the battery, connectivity and device id checkers, and combined by
 * MultiPublishableChecker.
 */
package co.telrerix.util;

/**
 * Tells whether events may be sent now.
 */
public interface PublishableChecker {
    boolean canPublish();
}

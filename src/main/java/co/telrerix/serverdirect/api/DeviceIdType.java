/*
 * Enumerates four device identifier kinds that callers can select.
 */
package co.telrerix.serverdirect.api;

public enum DeviceIdType {
    ANDROID_ID,
    ANDROID_DEVICE_ID,
    GAID,
    RANDOM
}

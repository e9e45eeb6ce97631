/*
 * One instance holds both switches, and the static print methods read its volatile fields
 * directly. A switch set from any thread, through a tracker or the configuration, therefore counts
 * from the next call.
 */
package co.telrerix.util;

import android.util.Log;

/**
 * Process-wide logging switch. Debug messages print only with debug on, verbose messages only with
 * verbose on, and errors always.
 */
public class SignalLogger {

    private static final SignalLogger instance = new SignalLogger();

    /**
     * Both start off, so nothing but errors prints until a switch is set.
     */
    private volatile boolean debug = false;
    private volatile boolean verbose = false;

    private SignalLogger() {
    }

    public static SignalLogger getInstance() {
        return instance;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean aDebug) {
        debug = aDebug;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean aVerbose) {
        verbose = aVerbose;
    }

    public static void d(String aTag, String aMessage) {
        if (instance.debug) {
            Log.d(aTag, aMessage);
        }
    }

    public static void d(String aTag, String aMessage, Throwable aThrowable) {
        if (instance.debug) {
            Log.d(aTag, aMessage, aThrowable);
        }
    }

    /**
     * The message is formatted only when it is printed.
     */
    public static void df(String aTag, String aFormat, Object... aArgs) {
        // With debug off, String.format is never called, so it costs nothing and its format errors
        // cannot arise.
        if (instance.debug) {
            Log.d(aTag, String.format(aFormat, aArgs));
        }
    }

    public static void v(String aTag, String aMessage) {
        if (instance.verbose) {
            Log.v(aTag, aMessage);
        }
    }

    public static void vf(String aTag, String aFormat, Object... aArgs) {
        if (instance.verbose) {
            Log.v(aTag, String.format(aFormat, aArgs));
        }
    }

    /**
     * Printed whatever the switches say; the throwable may be null, as the logging test passes it.
     */
    public static void e(String aTag, String aMessage, Throwable aThrowable) {
        Log.e(aTag, aMessage, aThrowable);
    }
}

/*
 * Stand-in for the custom system's android.util.Jlog, which Android lacks: the one member the app
 * calls, writing to the platform log.
 */
package android.util;

public final class Jlog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}

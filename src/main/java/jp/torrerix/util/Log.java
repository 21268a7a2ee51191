package jp.torrerix.util;

/**
 * Logging for the SDK layer, on top of android.util.Log. Callers check isEnabled() before building
 * messages, so logging at sensor rate costs nothing while it is off.
 */
public class Log {

    /**
     * Off: nothing in the app turns logging on.
     */
    private static final boolean ENABLED = false;

    private Log() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}

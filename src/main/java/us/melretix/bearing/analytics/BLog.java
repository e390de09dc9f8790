/*
 * Routes debug, error, warning and info messages to Android's Log according to the shared static
 * LogLevel. At DEV each message keeps the caller's tag, at ON every message goes out under the
 * single tag "BearingAgent", and at OFF or any other value nothing is written. LogLevel is one
 * public static, so changing it switches logging for every caller at once.
 */
package us.melretix.bearing.analytics;

import android.util.Log;

public final class BLog {

    public static final int ON = 0;
    public static final int OFF = 1;
    public static final int DEV = -1;
    /**
     * Defaults to DEV, so until something assigns another level every message is logged under the
     * caller's own tag.
     */
    public static int LogLevel = DEV;
    private static final String BearingTag = "BearingAgent";

    public static void d(String Tag, String message) {
        switch (LogLevel) {
            case DEV:
                Log.d(Tag, message);
                break;
            case ON:
                Log.d(BearingTag, message);
                break;
            default:
                break;
        }
    }

    public static void e(String Tag, String message) {
        switch (LogLevel) {
            case DEV:
                Log.e(Tag, message);
                break;
            case ON:
                Log.e(BearingTag, message);
                break;
            default:
                break;
        }
    }

    public static void e(String Tag, String message, Throwable e) {
        switch (LogLevel) {
            case DEV:
                Log.e(Tag, message, e);
                break;
            case ON:
                Log.e(BearingTag, message, e);
                break;
            default:
                break;
        }
    }

    public static void w(String Tag, String message) {
        switch (LogLevel) {
            case DEV:
                Log.w(Tag, message);
                break;
            case ON:
                Log.w(BearingTag, message);
                break;
            default:
                break;
        }
    }

    public static void i(String Tag, String message) {
        switch (LogLevel) {
            case DEV:
                Log.i(Tag, message);
                break;
            case ON:
                Log.i(BearingTag, message);
                break;
            default:
                break;
        }
    }
}

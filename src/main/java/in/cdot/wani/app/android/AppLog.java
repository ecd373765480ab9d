package in.cdot.wani.app.android;

import android.util.Log;

/** Thin wrapper over android.util.Log; a null message is logged as "null" instead of throwing. */
public class AppLog {

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

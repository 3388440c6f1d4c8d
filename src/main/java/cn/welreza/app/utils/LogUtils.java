/*
 * Wrappers that write to Android's log at info or debug level.
 */
package cn.welreza.app.utils;

import android.util.Log;

public class LogUtils {
    public static void LOGI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LOGD(String tag, String msg) {
        Log.d(tag, msg);
    }
}

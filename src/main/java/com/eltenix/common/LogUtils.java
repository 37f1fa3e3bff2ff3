/*
 * Static shortcuts that hand the tag and message straight to android.util.Log at error, warning or
 * debug level.
 */
package com.eltenix.common;

import android.util.Log;

public class LogUtils {
    public static void LOGE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LOGW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void LOGD(String tag, String msg) {
        Log.d(tag, msg);
    }
}

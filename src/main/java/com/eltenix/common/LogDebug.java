package com.eltenix.common;

import android.os.SystemProperties;

public class LogDebug {
    /**
     * Debug switch: with persist.eltenix.debug_pure set, the service sends no heartbeat or time to
     * the MCU. Off by default.
     */
    public static boolean IS_DEBUG_PURE() {
        return SystemProperties.getBoolean("persist.eltenix.debug_pure", false);
    }
}

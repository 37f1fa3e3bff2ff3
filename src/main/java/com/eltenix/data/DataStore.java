package com.eltenix.data;

import android.content.Context;
import android.os.SystemProperties;

/**
 * The service's settings, kept in persist.eltenix.* system properties so that they outlive the
 * process and the static calls work before any instance exists. Disable (on sleep) makes the
 * setters of the last source and the gps visibility do nothing until Enable.
 */
public class DataStore {
    private static final String LAST_SOURCE = "persist.eltenix.last_source";
    private static final String GPS_VISIBLE = "persist.eltenix.gps_visible";
    private static final String NAVI_DELAY = "persist.eltenix.navi_delay";
    private static final String MCU_BACKCAR = "persist.eltenix.mcu_backcar";
    private static final String MCU_VERSION = "persist.eltenix.mcu_version";
    private static volatile boolean sEnabled = true;

    public DataStore(Context context) {
    }

    public static void Enable() {
        sEnabled = true;
    }

    public static void Disable() {
        sEnabled = false;
    }

    public static void setLastSource(String packageName) {
        if (sEnabled) {
            SystemProperties.set(LAST_SOURCE, packageName);
        }
    }

    public static String getLastSource() {
        return SystemProperties.get(LAST_SOURCE, "");
    }

    public static void setGpsVisible(boolean bVisible) {
        if (sEnabled) {
            SystemProperties.set(GPS_VISIBLE, bVisible ? "1" : "0");
        }
    }

    public static boolean isGpsVisible() {
        return SystemProperties.getBoolean(GPS_VISIBLE, false);
    }

    /** How long after system ready navigation is launched again, in ms. */
    public static int getNaviDelay() {
        return SystemProperties.getInt(NAVI_DELAY, 3000);
    }

    /** True when the MCU reports reversing; false when the backcar GPIO is read instead. */
    public static boolean isMcuBackCar() {
        return SystemProperties.getBoolean(MCU_BACKCAR, true);
    }

    public void setMcuVersion(String version) {
        SystemProperties.set(MCU_VERSION, version);
    }
}

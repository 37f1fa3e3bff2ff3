/*
 * Decodes incoming MCU frames by cmd. Parse reads the few fixed bytes each cmd carries and calls
 * the one listener set for that kind; a later setter replaces the earlier listener. A missing
 * listener, a short frame or a bad key number throws inside Parse and ends up in the single catch,
 * which logs the frame as bad, so no exception leaves Parse.
 */
package com.eltenix.protocol;

import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;
import com.eltenix.key.KeyDef;

/**
 * Decodes the MCU's frames and hands them to the listeners that the service sets.
 */
public class McuParse {
    private static final String TAG = "McuParse";
    /**
     * Cmd bytes as McuManager splits them off the front of each frame.
     */
    public static final byte CMD_LAMP = 0;
    public static final byte CMD_BACKCAR = 2;
    public static final byte CMD_TIME = 4;
    public static final byte CMD_DATE = 5;
    public static final byte CMD_POWER_OFF_DELAY = 7;
    public static final byte CMD_MCU_VERSION = 9;
    public static final byte CMD_MUTE = 10;
    public static final byte CMD_BRAKE = 11;
    public static final byte CMD_KEY = 32;

    public interface KeyListener {
        void onKeyClick(KeyDef.KeyType keyCode, KeyDef.KeyAction keyAction);
    }

    public interface PowerListener {
        void updatePowerOffDelay(int iDelay);
    }

    public interface SystemTimeListener {
        /** mon counts as Calendar does, from 0. */
        void updateSystemDate(int year, int mon, int day);

        void updateSystemTime(int hour, int min, int sec);
    }

    public interface BrakeListener {
        void onBrake(boolean bBrake);
    }

    public interface BackCarListener {
        void onBackCar(boolean bBackCar);
    }

    public interface LampListener {
        void onLamp(boolean bLight);
    }

    public interface McuVersionListener {
        void updateMcuVersion(String version);
    }

    public interface MuteListener {
        void onMute(boolean bMute);
    }

    private KeyListener mKeyListener;
    private PowerListener mPowerListener;
    private SystemTimeListener mSystemTimeListener;
    private BrakeListener mBrakeListener;
    private BackCarListener mBackCarListener;
    private LampListener mLampListener;
    private McuVersionListener mMcuVersionListener;
    private MuteListener mMuteListener;

    public void setKeyListener(KeyListener listener) {
        mKeyListener = listener;
    }

    public void setPowerListener(PowerListener listener) {
        mPowerListener = listener;
    }

    public void setSystemTimeListener(SystemTimeListener listener) {
        mSystemTimeListener = listener;
    }

    public void setBrakeListener(BrakeListener listener) {
        mBrakeListener = listener;
    }

    public void setBackCarListener(BackCarListener listener) {
        mBackCarListener = listener;
    }

    public void setLampListener(LampListener listener) {
        mLampListener = listener;
    }

    public void setMcuVersionListener(McuVersionListener listener) {
        mMcuVersionListener = listener;
    }

    public void setMuteListener(MuteListener listener) {
        mMuteListener = listener;
    }

    public void Parse(byte cmd, byte[] data) {
        try {
            switch (cmd) {
                case CMD_KEY:
                    // data[0] is the key number and data[1] the action, both decoded through
                    // KeyDef's tables.
                    mKeyListener.onKeyClick(KeyDef.KeyType.nativeToType(data[0]), KeyDef.KeyAction.nativeToType(data[1]));
                    break;
                case CMD_POWER_OFF_DELAY:
                    // Read unsigned, so a byte 0xC8 gives 200 rather than -56.
                    mPowerListener.updatePowerOffDelay(XUtils.Byte2Int(data[0]));
                    break;
                case CMD_DATE:
                    // The year byte is read unsigned and added to 2000, so bytes above 127 still
                    // count forward. The month is shifted to start at 0, so 1 becomes 0, and the
                    // day is passed as sent.
                    mSystemTimeListener.updateSystemDate(2000 + XUtils.Byte2Int(data[0]), data[1] - 1, data[2]);
                    break;
                case CMD_TIME:
                    // The three bytes go through as signed values, which gives the same numbers
                    // for anything under 128.
                    mSystemTimeListener.updateSystemTime(data[0], data[1], data[2]);
                    break;
                case CMD_BRAKE:
                    // Here and for backcar, lamp and mute, any non-zero byte counts as true.
                    mBrakeListener.onBrake(data[0] != 0);
                    break;
                case CMD_BACKCAR:
                    mBackCarListener.onBackCar(data[0] != 0);
                    break;
                case CMD_LAMP:
                    mLampListener.onLamp(data[0] != 0);
                    break;
                case CMD_MCU_VERSION:
                    // The whole payload is the version text, read as ASCII.
                    mMcuVersionListener.updateMcuVersion(new String(data, "US-ASCII"));
                    break;
                case CMD_MUTE:
                    mMuteListener.onMute(data[0] != 0);
                    break;
                default:
                    // Unknown cmds are logged and otherwise ignored.
                    LogUtils.LOGW(TAG, "unknown cmd:" + cmd);
                    break;
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "bad frame cmd:" + cmd + " " + e);
        }
    }
}

package com.eltenix.audio;

import android.util.SparseIntArray;

/**
 * Stand-in for the audio DSP chip and its driver: it keeps power, input channel, volume, soft
 * mute, mixer, media percent and params as they were set. The chip is one, so its state is
 * shared; the static getters are the chip's registers as a test reads them.
 */
public class AudioDevice {
    private static boolean sPower;
    private static int sInput;
    private static int sVolume;
    private static boolean sSoftMute;
    private static boolean sMixer;
    private static int sMediaPercent;
    private static final SparseIntArray sParams = new SparseIntArray();

    public AudioDevice(int chipType, int input, int volume, int minVolume, int maxVolume, Object listener) {
        sInput = input;
        sVolume = volume;
    }

    public void powerOn() {
        sPower = true;
    }

    public void setParam(int id, int value) {
        synchronized (sParams) {
            sParams.put(id, value);
        }
    }

    public void switchChannelTo(int input) {
        sInput = input;
    }

    public void setVolume(int volume) {
        sVolume = volume;
    }

    public void setMediaVolumePercent(int percent) {
        sMediaPercent = percent;
    }

    public void setMixer(boolean enable) {
        sMixer = enable;
    }

    public void setSoftMute(boolean bOn) {
        sSoftMute = bOn;
    }

    public static boolean isPowerOn() {
        return sPower;
    }

    public static int getInput() {
        return sInput;
    }

    public static int getVolume() {
        return sVolume;
    }

    public static boolean isSoftMute() {
        return sSoftMute;
    }

    public static int getParam(int id) {
        synchronized (sParams) {
            return sParams.get(id, -1);
        }
    }
}

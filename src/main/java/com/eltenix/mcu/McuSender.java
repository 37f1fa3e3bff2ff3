/*
 * Builds the service's outgoing MCU frames and hands each one to the McuClient it was given, so a
 * frame sent before that client is bound waits there. Heartbeat and time frames go without an ack;
 * mute, shutdown and display frames ask for one.
 */
package com.eltenix.mcu;

import java.util.Calendar;

/**
 * The service's frames to the MCU.
 */
public class McuSender {
    public static final byte CMD_HEARTBEAT = (byte) 0x80;
    public static final byte CMD_TIME = (byte) 0x84;
    public static final byte CMD_DATE = (byte) 0x85;
    public static final byte CMD_SHUTDOWN = (byte) 0x87;
    public static final byte CMD_MUTE = (byte) 0x8A;
    public static final byte CMD_LIGHT_DISPLAY = (byte) 0x8C;

    public enum HeartBeat {
        HB_START,
        HB_STOP,
        HB_ALIVE
    }

    private final McuClient mClient;

    public McuSender(McuClient client) {
        mClient = client;
    }

    public void CmdHeartbeat(HeartBeat heartBeat) {
        // The byte is the ordinal, so HB_START is 0, HB_STOP 1 and HB_ALIVE 2; reordering
        // HeartBeat changes what is sent.
        mClient.Send(CMD_HEARTBEAT, new byte[] {(byte) heartBeat.ordinal()}, false);
    }

    /** Now, as [year-2000, month 1-12, day] and [hour, minute, second]. */
    public void CmdSystemTime() {
        Calendar c = Calendar.getInstance();
        // Calendar months count from 0, hence the +1. The date frame goes first, and both frames
        // come from the same reading of the clock.
        mClient.Send(CMD_DATE, new byte[] {(byte) (c.get(Calendar.YEAR) - 2000),
                (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH)}, false);
        mClient.Send(CMD_TIME, new byte[] {(byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)}, false);
    }

    public void CmdMute(boolean bMute) {
        mClient.Send(CMD_MUTE, new byte[] {(byte) (bMute ? 1 : 0)}, true);
    }

    /** Power goes off after the given seconds. */
    public void CmdShutDown(int seconds) {
        // Only the low 8 bits go out, so 300 s is sent as 44.
        mClient.Send(CMD_SHUTDOWN, new byte[] {(byte) seconds}, true);
    }

    public void CmdLightDisplay(boolean bOn) {
        mClient.Send(CMD_LIGHT_DISPLAY, new byte[] {(byte) (bOn ? 1 : 0)}, true);
    }
}

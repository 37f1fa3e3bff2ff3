/*
 * Checks what the service does on start: its first heartbeat, the services it starts, its version
 * string, and the heartbeat and time frames it sends to the MCU.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.eltenix.mcu.McuSender;
import com.eltenix.ndk.JacNdk;

import org.junit.Test;

public class ServiceStartTest extends ServiceTestBase {
    @Test
    public void startStartsHeartbeatAndBootServices() throws Exception {
        // The base waited for the first heartbeat frame: it must be HB_START.
        assertEquals(McuSender.HeartBeat.HB_START.ordinal(), startFrame[1]);
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i ->
                i.getComponent().getClassName().equals("com.eltenix.service.bluetooth.BluetoothService")));
    }

    @Test
    public void getVersion() throws Exception {
        assertEquals("build@2018-8-22 09:20:49", service.getVersion());
    }

    @Test
    public void heartbeatEachSecondAndTimeOnceSynced() throws Exception {
        assertEquals(McuSender.HeartBeat.HB_ALIVE.ordinal(), waitForFrame(McuSender.CMD_HEARTBEAT)[1]);
        // Once the MCU has sent packets with cmd 5 and cmd 4, the service sends date and time
        // frames; only their arrival is checked.
        JacNdk.mcuSend(5, 26, 12, 16);
        JacNdk.mcuSend(4, 21, 30, 0);
        waitForFrame(McuSender.CMD_DATE);
        waitForFrame(McuSender.CMD_TIME);
    }
}

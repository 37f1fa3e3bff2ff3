package com.eltenix;

import static org.junit.Assert.assertEquals;

import com.eltenix.mcu.McuSender;
import com.eltenix.ndk.JacNdk;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ServiceStartTest extends ServiceTestBase {
    @Test
    public void startSendsHeartbeatStart() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        waitFor(() -> {
            sent.addAll(JacNdk.mcuReceived());
            return !sent.isEmpty();
        });
        assertEquals(McuSender.CMD_HEARTBEAT, sent.get(0)[0]);
        assertEquals(McuSender.HeartBeat.HB_START.ordinal(), sent.get(0)[1]);
        assertEquals("build@2018-8-22 09:20:49", service.getVersion());
    }
}

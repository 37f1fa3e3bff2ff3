/*
 * Drives the bound service from the MCU side: packets injected with JacNdk.mcuSend stand for what
 * the MCU sends, and frames the service writes are read back with waitForFrame. Listeners are
 * stubs that record each delivery as a name, the command in decimal and the first data byte, so
 * deliveries can be compared as strings. The tests cover per-command listener registration,
 * exclusive hold of a command, state events, the reversing page and the power-off path, both awake
 * and asleep.
 */
package com.eltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.eltenix.mcu.IMcuListener;
import com.eltenix.mcu.McuSender;
import com.eltenix.ndk.JacNdk;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceMcuTest extends ServiceTestBase {
    private static final byte[] RADIO = {0x40};

    private static IMcuListener.Stub listener(List<String> got, String name) {
        return new IMcuListener.Stub() {
            @Override
            public void onMcuData(byte cmd, byte[] data) {
                // Keeps only the first data byte, and the byte cmd prints in decimal, so cmd 0x40
                // with data {7} is recorded as radio64:7.
                got.add(name + cmd + ":" + data[0]);
            }
        };
    }

    @Test
    public void listenersGetTheirCmdsAndSend2McuReachesTheMcu() throws Exception {
        // A thread-safe list, because the stub is called from whichever thread delivers MCU data
        // while the test thread reads the list.
        List<String> got = new CopyOnWriteArrayList<>();
        IMcuListener.Stub radio = listener(got, "radio");
        assertTrue(service.registerMcuListener("radio", RADIO, radio));
        JacNdk.mcuSend(0x40, 7);
        waitFor(() -> got.contains("radio64:7"));
        service.unregisterMcuListener("radio", RADIO, radio);
        JacNdk.mcuSend(0x40, 8);
        // The length argument 2 cuts the three data bytes to two, so the frame sent is {0x41, 1,
        // 2}.
        assertTrue(service.send2Mcu("radio", (byte) 0x41, new byte[] {1, 2, 3}, (byte) 2, false, 0));
        assertArrayEquals(new byte[] {0x41, 1, 2}, waitForFrame((byte) 0x41));
        // Only the first packet was recorded; the one with data 8, sent after unregistering,
        // reached no listener.
        assertEquals(List.of("radio64:7"), got);
    }

    @Test
    public void monopolizedCmdIsOnlyTheHoldersUntilGivenBack() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        service.registerMcuListener("a", RADIO, listener(got, "a"));
        service.registerMcuListener("b", RADIO, listener(got, "b"));
        // While a holds cmd 0x40, b can neither take it nor send with it, but a still can.
        assertTrue(service.monopolize("a", true, RADIO));
        assertFalse(service.monopolize("b", true, RADIO));
        assertFalse(service.send2Mcu("b", RADIO[0], new byte[] {1}, (byte) 1, false, 0));
        assertTrue(service.send2Mcu("a", RADIO[0], new byte[] {1}, (byte) 1, false, 0));
        JacNdk.mcuSend(0x40, 1);
        waitFor(() -> got.contains("a64:1"));
        assertTrue(service.monopolize("a", false, RADIO));
        JacNdk.mcuSend(0x40, 2);
        waitFor(() -> got.contains("a64:2") && got.contains("b64:2"));
        // The packet with data 1 came while a held the command, so b never saw it.
        assertFalse(got.contains("b64:1"));
    }

    @Test
    public void mcuStatesReachListeners() throws Exception {
        List<String> states = listenStates();
        JacNdk.mcuSend(11, 1);
        JacNdk.mcuSend(0, 1);
        JacNdk.mcuSend(10, 1);
        // The version arrives as ASCII character bytes and comes back as the string stored in the
        // system property.
        JacNdk.mcuSend(9, 'V', '1', '.', '2');
        waitFor(() -> states.containsAll(List.of("brake=true", "lamp=true", "mute=true")));
        waitFor(() -> "V1.2".equals(SystemProperties.get("persist.eltenix.mcu_version")));
    }

    @Test
    public void backcarFromMcuStartsBackcarPage() throws Exception {
        List<String> states = listenStates();
        JacNdk.mcuSend(2, 1);
        waitForActivity(page("backcar"));
        waitFor(() -> states.contains("backcar=true"));
        JacNdk.mcuSend(2, 0);
        waitFor(() -> states.contains("backcar=false"));
    }

    @Test
    public void powerOffDelayShutsDown() throws Exception {
        List<String> states = listenStates();
        JacNdk.mcuSend(7, 5);
        waitForActivity(i -> "android.intent.action.ACTION_REQUEST_SHUTDOWN".equals(i.getAction()));
        assertEquals(McuSender.HeartBeat.HB_STOP.ordinal(), waitForFrame(McuSender.CMD_HEARTBEAT)[1]);
        assertEquals(10, waitForFrame(McuSender.CMD_SHUTDOWN)[1]);
        waitFor(() -> states.contains("power=ePowerOff"));
    }

    @Test
    public void powerOffDelayShutsDownWhileAsleep() throws Exception {
        List<String> states = listenStates();
        // Pressing and releasing key 276 puts the service to sleep before the power-off packet
        // arrives.
        service.handleGlobalKey(276, android.view.KeyEvent.ACTION_DOWN);
        service.handleGlobalKey(276, android.view.KeyEvent.ACTION_UP);
        waitFor(() -> states.contains("power=ePowerSleep"));
        JacNdk.mcuSend(7, 5);
        assertEquals(10, waitForFrame(McuSender.CMD_SHUTDOWN)[1]);
        waitFor(() -> states.contains("power=ePowerOff"));
    }
}

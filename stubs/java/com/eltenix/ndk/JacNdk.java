package com.eltenix.ndk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the platform's native library and the hardware behind it (GPIO driver, touch
 * panel, serial link to the MCU). The native calls act on one shared driver state; the static
 * driver-side methods below are what the hardware does: set a GPIO level, send packets from the
 * MCU, read what the service sent to it. A packet is {cmd, data...}.
 */
public class JacNdk {
    private static final Map<Integer, Integer> sGpio = new ConcurrentHashMap<>();
    private static final LinkedBlockingQueue<byte[]> sFromMcu = new LinkedBlockingQueue<>();
    private static final List<byte[]> sToMcu = new ArrayList<>();
    private static volatile int sTpDisabled;

    /** The level that the driver set, -1 when none. */
    public long nativeReadGPIO(int gpio) {
        Integer level = sGpio.get(gpio);
        return level == null ? -1 : level;
    }

    public void nativeDisableTp(int flag) {
        sTpDisabled = flag;
    }

    /** Blocks up to ms for a packet from the MCU; null when none came. */
    public byte[] nativeReadMcu(int ms) throws InterruptedException {
        return sFromMcu.poll(ms, TimeUnit.MILLISECONDS);
    }

    public void nativeWriteMcu(byte[] packet) {
        synchronized (sToMcu) {
            sToMcu.add(packet);
        }
    }

    // The driver's side.

    public static void setGPIO(int gpio, int level) {
        sGpio.put(gpio, level);
    }

    public static int getTpDisabled() {
        return sTpDisabled;
    }

    public static void mcuSend(int cmd, int... data) {
        byte[] packet = new byte[data.length + 1];
        packet[0] = (byte) cmd;
        for (int i = 0; i < data.length; i++) {
            packet[i + 1] = (byte) data[i];
        }
        sFromMcu.add(packet);
    }

    /** What the service sent to the MCU since the last call. */
    public static List<byte[]> mcuReceived() {
        synchronized (sToMcu) {
            List<byte[]> packets = new ArrayList<>(sToMcu);
            sToMcu.clear();
            return packets;
        }
    }
}

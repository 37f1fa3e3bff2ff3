/*
 * With persist.eltenix.mcu_backcar set to "0" before bind, reversing is read from GPIO 51. A low
 * level starts the backcar page and reports backcar=true, and a high level reports backcar=false.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import com.eltenix.ndk.JacNdk;

import org.junit.Test;

import java.util.List;

public class ServiceGpioBackcarTest extends ServiceTestBase {
    @Override
    protected void beforeBind() {
        SystemProperties.set("persist.eltenix.mcu_backcar", "0");
    }

    @Test
    public void backcarFromGpioIsActiveLow() throws Exception {
        List<String> states = listenStates();
        // This MCU reversing frame adds no backcar state, as the final assert shows: only the two
        // GPIO transitions appear.
        JacNdk.mcuSend(2, 1);
        JacNdk.setGPIO(51, 0);
        waitForActivity(page("backcar"));
        waitFor(() -> states.contains("backcar=true"));
        JacNdk.setGPIO(51, 1);
        waitFor(() -> states.contains("backcar=false"));
        assertEquals(List.of("backcar=true", "backcar=false"), states.stream().filter(s -> s.startsWith("backcar")).toList());
    }
}

/*
 * Checks how the service reports and changes system state. Listeners from listenStates record each
 * event, and topTask fakes the package on top of the task stack. Frames and the touch-panel flag
 * read from JacNdk show what reached the hardware. Properties set before notifySystemReady decide
 * what is relaunched at system ready.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.SystemProperties;

import com.eltenix.data.DataStore;
import com.eltenix.key.KeyDef.KeyType;
import com.eltenix.mcu.McuSender;
import com.eltenix.ndk.JacNdk;
import com.eltenix.state.JacState;

import org.junit.Test;

import java.util.List;

public class ServiceStateTest extends ServiceTestBase {
    /**
     * Replaces the running-task list with one task whose top activity is packageName plus .Main,
     * so the service sees that package in front.
     */
    private void topTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    @Test
    public void systemReadyUnmutesAndRelaunchesLastSourceAndNavigation() throws Exception {
        SystemProperties.set("persist.eltenix.last_source", "com.eltenix.music");
        SystemProperties.set("persist.eltenix.gps_visible", "1");
        // A last source, navigation marked visible and a navigation delay of 0 lead the ready step
        // to unmute, restart the music activity and open the gps page.
        SystemProperties.set("persist.eltenix.navi_delay", "0");
        service.notifySystemReady();
        assertEquals(0, waitForFrame(McuSender.CMD_MUTE)[1]);
        waitForActivity(i -> i.getComponent().getClassName().equals("com.eltenix.music.MusicActivity"));
        waitForActivity(page("gps"));
    }

    @Test
    public void topPackageSetsNavigationStateAndLastMedia() throws Exception {
        List<String> states = listenStates();
        service.notifySystemReady();
        topTask("com.eltenix.navi");
        waitFor(() -> states.contains("gps=true") && DataStore.isGpsVisible());
        topTask("com.eltenix.video");
        // Putting a non-navigation package on top clears the gps state and records that package as
        // the last source.
        waitFor(() -> states.contains("gps=false") && "com.eltenix.video".equals(DataStore.getLastSource()));
    }

    @Test
    public void stateListenerIsToldUntilItUnregisters() throws Exception {
        List<String> states = listenStates();
        JacState other = new JacState() {
            @Override
            public void OnLamp(boolean bState) {
                states.add("other lamp");
            }
        };
        service.registerJacStateListener(other.asBinder());
        // Registered and at once unregistered, so the lamp event below must reach only the
        // listenStates listener.
        service.unregisterJacStateListener(other.asBinder());
        JacNdk.mcuSend(0, 1);
        waitFor(() -> states.contains("lamp=true"));
        assertFalse(states.contains("other lamp"));
    }

    @Test
    public void requestDisplayTurnsScreenAndTouchOff() throws Exception {
        List<String> states = listenStates();
        service.requestDisplay(false);
        assertEquals(0, waitForFrame(McuSender.CMD_LIGHT_DISPLAY)[1]);
        waitFor(() -> states.contains("display=false"));
        // The touch-panel flag read from the driver is 1, so touch goes off along with the
        // display.
        assertEquals(1, JacNdk.getTpDisabled());
    }

    @Test
    public void powerKeySleepsAndWakes() throws Exception {
        List<String> states = listenStates();
        service.handleGlobalKey(276, android.view.KeyEvent.ACTION_DOWN);
        service.handleGlobalKey(276, android.view.KeyEvent.ACTION_UP);
        waitFor(() -> states.containsAll(List.of("display=false", "mute=true", "power=ePowerSleep")));
        // Sleep sends a mute frame with byte 1, where system ready sends 0.
        assertEquals(1, waitForFrame(McuSender.CMD_MUTE)[1]);
        // Asleep, the last source is kept as it was.
        DataStore.setLastSource("com.eltenix.radio");
        assertEquals("", DataStore.getLastSource());
        // The power key, given by its native code, wakes the service, which unmutes, turns the
        // display on and clears the touch flag.
        service.simulateKey(KeyType.KEY_POWER.nativeInt);
        waitFor(() -> states.containsAll(List.of("power=ePowerOn", "mute=false", "display=true")));
        assertEquals(0, JacNdk.getTpDisabled());
    }
}

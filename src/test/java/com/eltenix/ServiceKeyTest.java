/*
 * Tests key routing. MCU frames of message 32 carry a key and an action; HOME starts the home
 * page, and MODE moves between sources by looking at the top task. Volume keys change the music
 * stream, and a key-focus holder takes keys until it abandons focus. Reversing and sleep filter
 * keys, and sendKeyEvent returns whether a key was taken.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.eltenix.key.IKeyListener;
import com.eltenix.key.KeyDef.KeyAction;
import com.eltenix.key.KeyDef.KeyType;
import com.eltenix.ndk.JacNdk;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceKeyTest extends ServiceTestBase {
    private static final int DOWN = KeyAction.KEY_ACTION_DOWN_SHORT.nativeInt;
    private static final int UP = KeyAction.KEY_ACTION_UP.nativeInt;

    @Test
    public void mcuHomeKeyStartsHomePage() throws Exception {
        // A short press is a DOWN frame followed by an UP frame; the page starts on that pair.
        JacNdk.mcuSend(32, KeyType.KEY_HOME.nativeInt, DOWN);
        JacNdk.mcuSend(32, KeyType.KEY_HOME.nativeInt, UP);
        assertEquals("com.eltenix.launcher", waitForActivity(page("home")).getComponent().getPackageName());
    }

    @Test
    public void mcuModeKeyCyclesTheSources() throws Exception {
        JacNdk.mcuSend(32, KeyType.KEY_MODE.nativeInt, DOWN);
        JacNdk.mcuSend(32, KeyType.KEY_MODE.nativeInt, UP);
        waitForActivity(i -> i.getComponent().getClassName().equals("com.eltenix.radio.RadioActivity"));
        ActivityManager.RunningTaskInfo radio = new ActivityManager.RunningTaskInfo();
        radio.baseActivity = radio.topActivity = new ComponentName("com.eltenix.radio", "com.eltenix.radio.RadioActivity");
        // With radio shown as the top task, the next MODE press goes on to the music page.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(radio));
        JacNdk.mcuSend(32, KeyType.KEY_MODE.nativeInt, DOWN);
        JacNdk.mcuSend(32, KeyType.KEY_MODE.nativeInt, UP);
        waitForActivity(i -> i.getComponent().getClassName().equals("com.eltenix.music.MusicActivity"));
    }

    @Test
    public void volumeKeysAdjustMusicAndUnknownGlobalKeyIsNotTaken() throws Exception {
        AudioManager am = app.getSystemService(AudioManager.class);
        // The volume starts at 5. VOL_INC takes it to 6, and global key 280 brings it back to 5.
        // Global key 281 and KEY_UNKNOWN are not taken.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(service.sendKeyEvent(KeyType.KEY_VOL_INC.nativeInt, DOWN));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(service.handleGlobalKey(280, KeyEvent.ACTION_DOWN));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(service.handleGlobalKey(281, KeyEvent.ACTION_DOWN));
        assertFalse(service.sendKeyEvent(KeyType.KEY_UNKNOWN.nativeInt, DOWN));
    }

    @Test
    public void simulateKeySendsMediaKeyDownAndUp() throws Exception {
        // A single simulated key is sent as a media key DOWN followed by an UP, two events in
        // total.
        service.simulateKey(KeyType.KEY_PLAY.nativeInt);
        List<KeyEvent> keys = shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
    }

    @Test
    public void focusHolderTakesKeysUntilItAbandons() throws Exception {
        List<Integer> taken = new CopyOnWriteArrayList<>();
        IKeyListener.Stub holder = new IKeyListener.Stub() {
            @Override
            public boolean onKeyEvent(int keyCode, int keyAction) {
                taken.add(keyCode);
                return true;
            }
        };
        service.requestKeyFocus(holder);
        // The holder returns true, so HOME is taken and starts no page. After abandonKeyFocus, the
        // same key starts the home page, and the holder has seen exactly one code.
        assertTrue(service.sendKeyEvent(KeyType.KEY_HOME.nativeInt, UP));
        service.abandonKeyFocus(holder);
        service.sendKeyEvent(KeyType.KEY_HOME.nativeInt, UP);
        waitForActivity(page("home"));
        assertEquals(List.of(KeyType.KEY_HOME.nativeInt), taken);
        assertTrue(activities.isEmpty());
    }

    @Test
    public void reversingFiltersHomeAndBack() throws Exception {
        List<String> states = listenStates();
        JacNdk.mcuSend(2, 1);
        waitFor(() -> states.contains("backcar=true"));
        // While reversing, HOME and BACK are refused and PAUSE is still taken.
        assertFalse(service.sendKeyEvent(KeyType.KEY_HOME.nativeInt, UP));
        assertFalse(service.sendKeyEvent(KeyType.KEY_BACK.nativeInt, UP));
        assertTrue(service.sendKeyEvent(KeyType.KEY_PAUSE.nativeInt, UP));
    }

    @Test
    public void sleepLetsOnlyPowerAndMediaKeysThrough() throws Exception {
        List<String> states = listenStates();
        // The power key puts the service to sleep. VOL_INC and HOME are then refused, while PLAY
        // is taken.
        service.simulateKey(KeyType.KEY_POWER.nativeInt);
        waitFor(() -> states.contains("power=ePowerSleep"));
        assertFalse(service.sendKeyEvent(KeyType.KEY_VOL_INC.nativeInt, DOWN));
        assertFalse(service.sendKeyEvent(KeyType.KEY_HOME.nativeInt, UP));
        assertTrue(service.sendKeyEvent(KeyType.KEY_PLAY.nativeInt, DOWN));
        // Reversing while asleep lets no key through.
        JacNdk.mcuSend(2, 1);
        waitFor(() -> states.contains("backcar=true"));
        assertFalse(service.sendKeyEvent(KeyType.KEY_PLAY.nativeInt, DOWN));
    }
}

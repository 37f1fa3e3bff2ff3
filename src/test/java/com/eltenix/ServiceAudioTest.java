/*
 * Tests the audio side of the service: effect parameters, stream volumes, DSP input switching
 * driven by focus, and mute. beforeBind seeds the "Audio" preferences before the service binds, so
 * every test starts from those saved values. ready() marks the system ready; before that, a volume
 * set is accepted but not applied.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.eltenix.audio.AudioDevice;
import com.eltenix.audio.AudioEffectParam;
import com.eltenix.audio.AudioPlatform;
import com.eltenix.audio.IJacAudio;
import com.eltenix.data.DataStore;
import com.eltenix.mcu.McuSender;

import org.junit.Test;

import java.util.List;

public class ServiceAudioTest extends ServiceTestBase {
    private static final int MUSIC = AudioManager.STREAM_MUSIC;

    @Override
    protected void beforeBind() {
        // Saved: music 20 (out of 5..15, loads as 10), stream 10 at 5, music channel -3 dB.
        app.getSharedPreferences("Audio", Context.MODE_PRIVATE).edit()
                .putInt("STREAM_3", 20).putInt("STREAM_10", 5).putInt("CHANNEL_3", -3).commit();
    }

    private void ready() throws Exception {
        service.notifySystemReady();
        // Element 1 of the first CMD_MUTE frame after ready is 0. Waiting for the frame also means
        // ready handling has reached the MCU.
        assertEquals(0, waitForFrame(McuSender.CMD_MUTE)[1]);
    }

    @Test
    public void effectParamsAreRangeCheckedAppliedAndSaved() throws Exception {
        IJacAudio audio = IJacAudio.Stub.asInterface(service.getAudioImpl());
        // Bass (id 21) set to 5 shows up in the device, in the getter and in the preferences under
        // the key "21". Then 16 is refused by the range check.
        assertTrue(audio.setParam(21, 5));
        assertEquals(5, AudioDevice.getParam(21));
        assertEquals(5, audio.getParam(21));
        assertEquals(5, app.getSharedPreferences("Audio", Context.MODE_PRIVATE).getInt("21", 0));
        assertFalse(audio.setParam(21, 16));
        // (-7 << 8) | 7 splits back into high byte -7 and low byte 7, both in range. For (0, 8)
        // the low byte is 8, which is out of range, so that set is refused.
        assertTrue(audio.setParam(24, AudioEffectParam.getBalanceFadeCombine(-7, 7)));
        assertFalse(audio.setParam(24, AudioEffectParam.getBalanceFadeCombine(0, 8)));
        // An id with no parameter reads as -1.
        assertEquals(-1, audio.getParam(99));
    }

    @Test
    public void volumesWaitForSystemReadyAndKeepTheirLimits() throws Exception {
        assertTrue(service.setStreamVolume(MUSIC, 12));
        // The set returned true, yet the volume stays at 10, the clamped load of the saved 20,
        // because the system is not ready yet.
        assertEquals(10, service.getStreamVolume(MUSIC));
        ready();
        assertEquals(5, service.getStreamVolume(10));
        assertTrue(service.setStreamVolume(MUSIC, 12));
        // After ready, the set to 12 applies, and one raise step gives 13. Then 41 is over the
        // maximum of 40 and is refused. A stream without limits, such as ring, reports -1.
        assertTrue(service.adjustStreamVolume(MUSIC, AudioManager.ADJUST_RAISE));
        assertEquals(13, service.getStreamVolume(MUSIC));
        assertFalse(service.setStreamVolume(MUSIC, 41));
        assertEquals(40, service.getStreamMaxVolume(MUSIC));
        assertEquals(0, service.getStreamMinVolume(MUSIC));
        assertEquals(-1, service.getStreamMaxVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void focusSwitchesDspChannelWithCompensationAndRemembersSource() throws Exception {
        ready();
        service.notifyAudioFocus(AudioManager.AUDIOFOCUS_GAIN, MUSIC, "com.eltenix.radio");
        assertEquals(AudioPlatform.InputChannel.MAIN_2ND_IN, AudioDevice.getInput());
        // Gaining focus for the radio package selects MAIN_2ND_IN and sends the music volume, 10,
        // to the DSP. Losing focus returns to MAIN_FREE_IN.
        assertEquals(10, AudioDevice.getVolume());
        service.notifyAudioFocus(AudioManager.AUDIOFOCUS_LOSS, MUSIC, "com.eltenix.radio");
        assertEquals(AudioPlatform.InputChannel.MAIN_FREE_IN, AudioDevice.getInput());
        service.notifyAudioFocus(AudioManager.AUDIOFOCUS_GAIN, 10, "com.eltenix.music");
        assertEquals(AudioPlatform.InputChannel.MAIN_ARM_IN, AudioDevice.getInput());
        // Stream 10 takes the ARM input with its own saved volume, 5, and becomes the stream type.
        assertEquals(5, AudioDevice.getVolume());
        assertEquals(10, service.getStreamType());
        service.notifyAudioFocus(AudioManager.AUDIOFOCUS_GAIN, MUSIC, "com.eltenix.music");
        // The music stream gets its saved -3 dB channel compensation: 10 - 3 = 7. Later, 14 gives
        // 11.
        assertEquals(10 - 3, AudioDevice.getVolume());
        // The volume of the stream in focus reaches the DSP at once.
        service.setStreamVolume(MUSIC, 14);
        assertEquals(14 - 3, AudioDevice.getVolume());
        // The last source is saved asynchronously, so the test waits for it instead of asserting
        // at once.
        waitFor(() -> "com.eltenix.music".equals(DataStore.getLastSource()));
    }

    @Test
    public void muteReachesDspMcuAndListeners() throws Exception {
        List<String> states = listenStates();
        ready();
        service.setMute(true);
        // The DSP soft mute and the listener state arrive asynchronously, so the test waits for
        // them; after that the MCU mute frame carries 1.
        waitFor(() -> AudioDevice.isSoftMute() && states.contains("mute=true"));
        assertEquals(1, waitForFrame(McuSender.CMD_MUTE)[1]);
    }
}

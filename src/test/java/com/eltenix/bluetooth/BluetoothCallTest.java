/*
 * Runs music and hands-free calls through the manager against the service's phone objects and
 * checks the exact order of listener events. Each test registers the listener before connect(A) so
 * that the "ready" event is recorded, and calls settle() after every step so callbacks have landed
 * before the next assert.
 */
package com.eltenix.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

/** Music and calls with the connected phone. */
public class BluetoothCallTest extends BluetoothTestBase {
	@Test
	public void musicControlFollowsTheTracks() throws Exception {
		// Two queued tracks: the test expects play to report the first and next to move to the
		// second, seen both in getBlueMusicData and in the id3 events.
		phoneA.tracks.add(new String[] { "Song 1", "Artist", "Album" });
		phoneA.tracks.add(new String[] { "Song 2", "Artist", "Album" });
		manager.registerBTMusicListener(listener);
		connect(A);
		manager.play();
		settle();
		manager.next();
		settle();
		assertEquals("Song 2", manager.getBlueMusicData().getTitle());
		// Pausing adds one more play-state event; the expected list gives it status 2, after
		// status 1 from play.
		manager.setPlayerState(false);
		settle();
		assertEquals(Arrays.asList("music ready", "id3 Song 1", "play state 1", "id3 Song 2", "play state 2"), events);
	}

	@Test
	public void incomingCallIsAnsweredAndEnded() throws Exception {
		manager.registerBTPhoneListener(listener);
		connect(A);
		// The call is raised from the service side, as if the phone rang, so the listener sees a
		// call event before anything is answered.
		service.incomingCall("10086");
		settle();
		manager.acceptCall();
		settle();
		// Moves the main looper clock on by a second; the expected list holds a "call time" event
		// between the answer and the hang-up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		manager.sendDTMFCode((byte) 11);
		manager.muteMic(true);
		manager.switchAudioMode(true);
		settle();
		assertTrue(manager.isMicMute());
		// The DTMF code 11 is expected to reach the service as "#".
		assertEquals("#", service.dtmf.toString());
		manager.terminateCall();
		manager.disConnectDevice(A);
		settle();
		assertEquals("10086", call.getPhoneNumber());
		assertEquals(Arrays.asList("phone ready", "call 4", "call 0", "sco 1", "call time", "sco 0", "call 7", "sco 0",
				"phone disconnect"), events);
	}

	@Test
	public void dialRejectAndAutoAnswer() throws Exception {
		manager.registerBTPhoneListener(listener);
		connect(A);
		manager.hfpCall("10010");
		settle();
		assertEquals("10010", call.getPhoneNumber());
		manager.terminateCall();
		settle();
		service.incomingCall("10086");
		settle();
		manager.rejectCall();
		// With auto-answer on, the last incoming call is expected to give the answered events
		// ("call 0", "sco 1") without acceptCall.
		manager.setAutoAcept(true);
		settle();
		assertTrue(manager.getAutoAcept());
		service.incomingCall("10086");
		settle();
		assertEquals(Arrays.asList("phone ready", "call 2", "call 7", "sco 0", "call 4", "call 7", "sco 0", "call 4",
				"call 0", "sco 1"), events);
	}
}

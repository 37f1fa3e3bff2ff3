/*
 * Boots EltenixService under Robolectric by binding to it, then drives it with MCU packets
 * injected through JacNdk and with IEltenixManager calls. run(ms) is what moves both the main
 * looper's clock and the service's own threads forward, so the binding, packet handling and
 * delayed work happen only during those waits. The service field is filled by the connection
 * callback and stays null until the first wait, so no call can come before run(500). At the end it
 * drains the activities the application was asked to start and the packets sent to the MCU,
 * printing both.
 */
package com.eltenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import com.eltenix.ndk.JacNdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Starts the service as a client app would: binds to EltenixService, feeds the MCU stand-in a few
 * packets, makes some calls and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
    /**
     * Set only in onServiceConnected, which runs on the main looper while run() idles it.
     */
    private IEltenixManager service;

    /** Lets the main looper and the service's threads run for a while. */
    private static void run(int ms) throws InterruptedException {
        // ms / 10 steps of 10 ms: run(500) makes 50 steps, advancing the looper clock 500 ms and
        // sleeping about 500 ms; any ms below 10 does nothing.
        for (int i = 0; i < ms / 10; i++) {
            // idleFor advances the shadow clock, so delayed posts come due; the sleep gives real
            // threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent().setComponent(new ComponentName("com.eltenix.service", "com.eltenix.EltenixService")),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = IEltenixManager.Stub.asInterface(binder);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Waits for the bind to complete; getVersion below needs service to be non-null.
        run(500);
        System.out.println("getVersion: " + service.getVersion());
        service.notifySystemReady();
        JacNdk.mcuSend(32, 2, 0);   // HOME pressed
        JacNdk.mcuSend(32, 2, 1);   // and released
        JacNdk.mcuSend(2, 1);       // backcar on
        // Lets the service act on the first state before the opposite one arrives.
        run(300);
        JacNdk.mcuSend(2, 0);       // backcar off
        JacNdk.mcuSend(0, 1);       // lamp on
        run(300);
        // The page is registered before requestPage asks for it by the same name.
        System.out.println("registerPage tv: " + service.registerPage("tv", "com.eltenix.tv", "com.eltenix.tv.TvActivity", true, false));
        System.out.println("requestPage tv: " + service.requestPage("tv"));
        System.out.println("setStreamVolume music 12: " + service.setStreamVolume(AudioManager.STREAM_MUSIC, 12));
        System.out.println("getStreamVolume music: " + service.getStreamVolume(AudioManager.STREAM_MUSIC));
        System.out.println("requestDisplay false: " + service.requestDisplay(false));
        run(1200);
        LinkedList<String> started = new LinkedList<>();
        // Robolectric hands back the most recent started intent first; addFirst rebuilds start
        // order, so printing runs from oldest to newest.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.addFirst("activity started: " + i.getComponent().flattenToShortString() + " page=" + i.getStringExtra("page"));
        }
        started.forEach(System.out::println);
        for (byte[] packet : JacNdk.mcuReceived()) {
            // Byte 0 is the command, masked to 0–255 so e.g. byte -128 prints as 128; the
            // remaining bytes print as signed values.
            System.out.println("MCU received: cmd " + (packet[0] & 0xff) + " data " + Arrays.toString(Arrays.copyOfRange(packet, 1, packet.length)));
        }
    }
}

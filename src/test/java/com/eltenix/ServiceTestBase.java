package com.eltenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.eltenix.common.ListThread;
import com.eltenix.data.DataStore;
import com.eltenix.mcu.McuManager;
import com.eltenix.mcu.McuSender;
import com.eltenix.ndk.JacNdk;
import com.eltenix.state.JacState;
import com.eltenix.state.JacStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Binds to EltenixService as a client app would. Robolectric keeps the app's statics from test to
 * test, so the service's first-run flags are set back and the last test's threads are stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected Application app;
    protected IEltenixManager service;
    protected EltenixManagerService impl;
    /** What the service started and sent to the MCU, collected by the waits below. */
    protected final List<Intent> activities = new ArrayList<>();
    protected final List<byte[]> toMcu = new ArrayList<>();
    protected byte[] startFrame;
    private IBinder binder;

    /** What a test sets up before the service starts. */
    protected void beforeBind() throws Exception {
    }

    @Before
    public void bindService() throws Exception {
        setStatic("mbFirstRun", true);
        setStatic("mbSystemReady", false);
        JacNdk.mcuReceived();
        DataStore.Enable();
        app = RuntimeEnvironment.getApplication();
        beforeBind();
        app.bindService(new Intent().setComponent(new ComponentName("com.eltenix.service", "com.eltenix.EltenixService")),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder b) {
                        binder = b;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        waitFor(() -> binder != null);
        service = IEltenixManager.Stub.asInterface(binder);
        impl = (EltenixManagerService) binder;
        // The service's own MCU client is bound once the start's heartbeat has gone out.
        startFrame = waitForFrame(McuSender.CMD_HEARTBEAT);
    }

    @After
    public void stopService() throws Exception {
        ((McuManager) field("mcuManager")).DeInit(app);
        ((JacStateManager) field("jacStateManager")).stopObserve();
        ((ListThread) field("jacSystem")).exit();
        // The MCU reader ends with its current 100 ms read.
        Thread.sleep(150);
    }

    protected Object field(String name) throws Exception {
        Field f = EltenixManagerService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(impl);
    }

    private static void setStatic(String name, boolean value) throws Exception {
        Field f = EltenixManagerService.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The next activity started that matches, e.g. page("home"). */
    protected Intent waitForActivity(Predicate<Intent> match) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                activities.add(i);
            }
            for (Intent i : activities) {
                if (match.test(i)) {
                    activities.remove(i);
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static Predicate<Intent> page(String page) {
        return i -> page.equals(i.getStringExtra("page"));
    }

    /** The next frame with this cmd that the service sent to the MCU. */
    protected byte[] waitForFrame(byte cmd) throws InterruptedException {
        byte[][] found = new byte[1][];
        waitFor(() -> {
            toMcu.addAll(JacNdk.mcuReceived());
            for (byte[] frame : toMcu) {
                if (frame[0] == cmd) {
                    toMcu.remove(frame);
                    found[0] = frame;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A JacState listener registered with the service that writes down each state it is told. */
    protected List<String> listenStates() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        JacState state = new JacState() {
            @Override public void OnBrake(boolean b) { events.add("brake=" + b); }
            @Override public void OnBackCar(boolean b) { events.add("backcar=" + b); }
            @Override public void OnDisplay(boolean b) { events.add("display=" + b); }
            @Override public void OnMute(boolean b) { events.add("mute=" + b); }
            @Override public void OnBT(eBTState s) { events.add("bt=" + s); }
            @Override public void OnPhone(boolean b) { events.add("phone=" + b); }
            @Override public void OnLamp(boolean b) { events.add("lamp=" + b); }
            @Override public void OnPower(ePowerState s) { events.add("power=" + s); }
            @Override public void OnGpsVisable(boolean b) { events.add("gps=" + b); }
        };
        service.registerJacStateListener(state.asBinder());
        return events;
    }

    /** Idles the main looper, moving the clock with it, until the condition holds, for up to 5 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}

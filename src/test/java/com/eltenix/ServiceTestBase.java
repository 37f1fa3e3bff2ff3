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

import com.eltenix.ndk.JacNdk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Binds to EltenixService as a client app would. Robolectric keeps the app's statics from test to
 * test, so the service's first-run flags are set back and the last test's threads are stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected Application app;
    protected IEltenixManager service;
    protected EltenixManagerService impl;
    private IBinder binder;

    @Before
    public void bindService() throws Exception {
        setStatic("mbFirstRun", true);
        setStatic("mbSystemReady", false);
        JacNdk.mcuReceived();
        app = RuntimeEnvironment.getApplication();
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
    }

    @After
    public void stopService() throws Exception {
        Object mcuManager = field("mcuManager");
        mcuManager.getClass().getMethod("DeInit", Context.class).invoke(mcuManager, app);
        Object states = field("jacStateManager");
        states.getClass().getMethod("stopObserve").invoke(states);
        ((Thread) field("jacSystem")).getClass().getMethod("exit").invoke(field("jacSystem"));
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

    /** Idles the main looper until the condition holds, for up to 5 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

/*
 * Calls JacState's binder interface with raw state codes and checks that nothing reaches the
 * JacState callbacks until the main looper runs, then that the codes arrive as the expected
 * booleans and enum values, in call order.
 */
package com.eltenix.state;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JacStateTest {
    private final List<String> told = new ArrayList<>();
    private final JacState state = new JacState() {
        @Override public void OnBrake(boolean b) { told.add("brake=" + b); }
        @Override public void OnPhone(boolean b) { told.add("phone=" + b); }
        @Override public void OnCall(eCallState s) { told.add("call=" + s); }
        @Override public void OnPower(ePowerState s) { told.add("power=" + s); }
        @Override public void OnBT(eBTState s) { told.add("bt=" + s); }
        @Override public void OnStorage(StorageState s) { told.add("sd=" + s.isSdMounted() + " usb=" + s.isUsbMounted()); }
    };

    @Test
    public void stateCodesAreDecodedOnTheLooper() throws Exception {
        // asInterface on a local binder gives back the local object, so these calls run in-process
        // without parcelling.
        IJacState binder = IJacState.Stub.asInterface(state.asBinder());
        binder.OnBrake(2);
        binder.OnPhone(JacState.eCallState.eCall_Incoming.nativeInt);
        binder.OnPhone(JacState.eCallState.eCall_Terminated.nativeInt);
        binder.OnPhone(JacState.eCallState.eCall_Idle.nativeInt);
        binder.OnPower(1);
        binder.OnPower(3);
        binder.OnBtConnect(2);
        binder.OnStorage(0x0A);
        // Nothing is delivered yet: the callbacks only run once the main looper is idled.
        assertEquals(List.of(), told);
        shadowOf(Looper.getMainLooper()).idle();
        // Each OnPhone call gives two events, a phone flag and the call state, and only the
        // incoming state sets the flag true; the two OnPower calls give a single event and the
        // storage code gives both mounts true.
        assertEquals(List.of("brake=true", "phone=true", "call=eCall_Incoming", "phone=false", "call=eCall_Terminated",
                "phone=false", "call=eCall_Idle", "power=ePowerSleep", "bt=eBT_Connect", "sd=true usb=true"), told);
    }
}

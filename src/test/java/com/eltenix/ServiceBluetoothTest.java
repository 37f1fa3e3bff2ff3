/*
 * Registers BluetoothTestBase's services before bind and drives them through BluetoothManager to
 * open, connect, dial and hang up. It checks that a call starts the call page with its number and
 * call type, reaches the listeners as phone state, and filters media keys. It also checks that a
 * page requested during a call is started once after the call ends.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.eltenix.bluetooth.BluetoothTestBase;
import com.eltenix.bluetooth.lib.BluetoothManager;
import com.eltenix.key.KeyDef;
import com.eltenix.mcu.McuSender;
import com.eltenix.service.bluetooth.BluetoothService;
import com.eltenix.state.JacState;

import org.junit.Test;

import java.util.List;

/** The Bluetooth side's connect and call state, as the service hears it through the global data. */
public class ServiceBluetoothTest extends ServiceTestBase {
    private static final String PHONE = "AC:37:43:10:20:30";

    @Override
    protected void beforeBind() throws Exception {
        BluetoothTestBase.registerStandIns(app);
    }

    @Test
    public void callShowsCallPageAndHoldsPageRequestsUntilItEnds() throws Exception {
        List<String> states = listenStates();
        service.notifySystemReady();
        waitForFrame(McuSender.CMD_MUTE);
        BluetoothManager bt = BluetoothManager.getBluetoothManagerInstance(app);
        bt.registerBTPhoneListener(null);
        // The nearby list can only be filled once the service object exists, hence the wait.
        waitFor(() -> BluetoothService.instance != null);
        BluetoothService.instance.nearby.add(new BluetoothService.Phone(PHONE, "My phone"));
        bt.openBluetooth();
        waitFor(() -> states.contains("bt=eBT_Open"));
        bt.connectDevice(PHONE);
        waitFor(() -> states.contains("bt=eBT_Connect"));
        // The list is cleared so that later contains checks see only the states of this call.
        states.clear();

        bt.hfpCall("10086");
        Intent call = waitForActivity(i -> "10086".equals(i.getStringExtra("call_number")));
        assertEquals("com.eltenix.bluetooth.CallActivity", call.getComponent().getClassName());
        assertEquals(JacState.eCallState.eCall_Dialing.nativeInt, call.getIntExtra("call_type", -1));
        waitFor(() -> states.contains("phone=true"));
        // A call filters the media keys.
        assertFalse(service.sendKeyEvent(KeyDef.KeyType.KEY_PLAY.nativeInt, KeyDef.KeyAction.KEY_ACTION_DOWN_SHORT.nativeInt));
        // During the call this request starts no page; it is started only after the call ends, as
        // the waitForActivity below checks.
        service.requestPage("radio");
        bt.terminateCall();
        waitFor(() -> states.contains("phone=false"));
        waitForActivity(page("radio"));
        states.clear();

        // The replayed request is gone: the next call's end starts no page.
        bt.hfpCall("10010");
        waitForActivity(i -> "10010".equals(i.getStringExtra("call_number")));
        bt.terminateCall();
        waitFor(() -> states.contains("phone=false"));
        service.requestPage("home");
        waitForActivity(page("home"));
        assertTrue(activities.isEmpty());
    }
}

package com.eltenix.bluetooth.Listener;

import android.os.Message;

import com.eltenix.bluetooth.lib.BluetoothPhoneBookData;

public interface BTPhoneCallListener {
	void onNotifyServieReady();
	/** msg.arg1: 1 when the call audio (SCO) is on the car, 0 when not. */
	void onNotifySocState(Message msg);
	void onNotifyPhoneCallUI(BluetoothPhoneBookData data);
	void onNotifyPhoneCallTime();
	void onNotifyServiceDisconnect();
}

package com.eltenix.bluetooth.Listener;

public interface BTConnectStatusListener {
	/** state: 0 Bluetooth off, 1 on and not connected, 2 connected. */
	void onNotifyBTConnectStateChange(int state);
}

/*
 * Callbacks for the Bluetooth switch, the paired and unpaired device lists, and the start and end
 * of a scan.
 */
package com.eltenix.bluetooth.Listener;

import com.eltenix.bluetooth.lib.BluetoothDeviceData;

import java.util.List;

public interface BTSettingListener {
	void onNotifyBTSwitchStateOn();
	void onNotifyBTSwitchStateOff();
	void onNotifyOnUpdateUIPairedList(List<BluetoothDeviceData> list);
	void onNotifyOnUpdateUIUnpairedList(List<BluetoothDeviceData> list);
	void onNotifyScanDeviceStart();
	void onNotifyScanDeviceEnd();
}

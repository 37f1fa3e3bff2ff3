/*
 * A remote device as it travels in a reply bundle, hence Serializable. The address is fixed at
 * construction; name and connect status can be updated in place, e.g. when a device's state
 * changes.
 */
package com.eltenix.bluetooth.lib;

import java.io.Serializable;

/** A remote device; the connect status is one of BluetoothManager's BLUETOOTH_DEVICE_* values. */
public class BluetoothDeviceData implements Serializable {
	private String remote_device_name;
	/**
	 * The address identifies the device and cannot change after construction.
	 */
	private final String remote_device_macaddr;
	private int remote_connect_status;

	public BluetoothDeviceData(String name, String macaddr, int status) {
		remote_device_name = name;
		remote_device_macaddr = macaddr;
		remote_connect_status = status;
	}

	public String getRemote_device_name() {
		return remote_device_name;
	}

	public void setRemote_device_name(String name) {
		remote_device_name = name;
	}

	public String getRemote_device_macaddr() {
		return remote_device_macaddr;
	}

	public int getRemote_connect_status() {
		return remote_connect_status;
	}

	public void setRemote_connect_status(int status) {
		remote_connect_status = status;
	}

	@Override
	public String toString() {
		// Prints name, address and status; a missing name prints as "null".
		return remote_device_name + " " + remote_device_macaddr + " status " + remote_connect_status;
	}
}

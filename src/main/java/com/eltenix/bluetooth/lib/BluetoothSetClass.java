/*
 * Client for the Bluetooth switch, scanning, pairing and connection. It binds as KIND_SET, sends
 * each command with any flag in arg1 and any address in TEXT, and routes replies:
 * BluetoothDeviceData to onBTDeviceChange, others to onListener. isBluetoothOn and getAutoConnect
 * read the state bundle of the last reply, so they are false until a reply has set them.
 * intiBluetoothSet must come first, since commands sent before the service connects are dropped.
 */
package com.eltenix.bluetooth.lib;

import android.content.Context;

import java.io.Serializable;

/** Switch, scan, pairing and connection, through the Bluetooth service. */
public class BluetoothSetClass extends BluetoothClient {
	public interface onListChangeListener {
		/** what: 0 ready, 1 switched on, 3 switched off, 4 scan start, 5 scan end, 6 pair request. */
		void onListener(int what, int arg1, int arg2);
		void onBTDeviceChange(BluetoothDeviceData blueDeviceData);
	}

	private onListChangeListener listener;

	public BluetoothSetClass() {
		super(KIND_SET);
	}

	public void intiBluetoothSet(Context context, onListChangeListener listener) {
		// Stored before bind, because dispatch uses it on the first reply.
		this.listener = listener;
		bind(context);
	}

	public void deinitBluetoothSet() {
		unbind();
	}

	@Override
	void dispatch(int what, int arg1, int arg2, Serializable data) {
		if (data != null) {
			// Assumes that every data reply to this client kind is a BluetoothDeviceData.
			listener.onBTDeviceChange((BluetoothDeviceData) data);
		} else {
			listener.onListener(what, arg1, arg2);
		}
	}

	public void openBluetooth() {
		send(CMD_ON, 0, null);
	}

	public void closeBluetooth() {
		send(CMD_OFF, 0, null);
	}

	public boolean isBluetoothOn() {
		// false until a reply sets ON.
		return state.getBoolean(ON);
	}

	public void startSearch() {
		send(CMD_SCAN, 0, null);
	}

	public void stopSearch() {
		send(CMD_STOP_SCAN, 0, null);
	}

	public void connectDevice(String address) {
		// The address goes in the TEXT bundle entry; the same holds for disconnect and remove.
		send(CMD_CONNECT, 0, address);
	}

	public void disConnectDevice(String address) {
		send(CMD_DISCONNECT, 0, address);
	}

	public void removeDevice(String address) {
		send(CMD_REMOVE, 0, address);
	}

	/** The bonded devices come back one by one through onBTDeviceChange. */
	public void getBondDevice() {
		send(CMD_BONDED, 0, null);
	}

	public void setPairRequest(boolean flag) {
		// The flag travels as arg1, 1 or 0.
		send(CMD_PAIR, flag ? 1 : 0, null);
	}

	public void setAutoConnect(boolean flag) {
		send(CMD_AUTO_CONNECT, flag ? 1 : 0, null);
	}

	public boolean getAutoConnect() {
		// false until a reply sets AUTO_CONNECT.
		return state.getBoolean(AUTO_CONNECT);
	}
}

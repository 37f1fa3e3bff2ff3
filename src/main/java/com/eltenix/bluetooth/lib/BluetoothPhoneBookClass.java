/*
 * Client for phonebook download, dialing and auto answer. It binds as KIND_PHONEBOOK, sends
 * commands with any flag in arg1 and the number in TEXT, and routes replies:
 * BluetoothPhoneBookData to onPhoneBookData, any other to onListener. The getters read the state
 * bundle of the last reply, so before any reply the ints read 0, booleans false and the address
 * null. initBluetoothPhoneBook must come first, because commands sent before the connection is
 * made are dropped.
 */
package com.eltenix.bluetooth.lib;

import android.content.Context;

import java.io.Serializable;

/** Phonebook and call log download, dialing and auto answer, through the Bluetooth service. */
public class BluetoothPhoneBookClass extends BluetoothClient {
	public interface onListChangeListener {
		/** what 2: contacts, 3: call log download state in arg1 (1 start, 2 stop, 3 error, 4 finish); 100: disconnect. */
		void onListener(int what, int arg1, int arg2);
		void onPhoneBookData(BluetoothPhoneBookData bluetoothPhoneBookData);
	}

	private onListChangeListener listener;

	public BluetoothPhoneBookClass() {
		super(KIND_PHONEBOOK);
	}

	public void initBluetoothPhoneBook(Context context, onListChangeListener listener) {
		// Stored before bind, because dispatch uses it on the first reply.
		this.listener = listener;
		bind(context);
	}

	public void deinitBluetoothPhoneBook(Context context) {
		unbind();
	}

	@Override
	void dispatch(int what, int arg1, int arg2, Serializable data) {
		if (data != null) {
			listener.onPhoneBookData((BluetoothPhoneBookData) data);
		} else {
			listener.onListener(what, arg1, arg2);
		}
	}

	public void downloadContacts() {
		send(CMD_DOWNLOAD, 0, null);
	}

	public void stopDownloadContacts() {
		send(CMD_STOP_DOWNLOAD, 0, null);
	}

	public void hfpCall(String number) {
		// The number goes in the TEXT bundle entry.
		send(CMD_DIAL, 0, number);
	}

	public int getContactsDownState() {
		// 0 until a reply has set this entry.
		return state.getInt(CONTACTS_STATE);
	}

	public int getContCallhistroyState() {
		return state.getInt(CALLLOG_STATE);
	}

	public int getContactsDownNumber() {
		return state.getInt(CONTACTS_COUNT);
	}

	public int getCallhistroyNumber() {
		return state.getInt(CALLLOG_COUNT);
	}

	/** The connected device's address, null when none. */
	public String getRemoteAddr() {
		// null when the last reply has no ADDR entry.
		return state.getString(ADDR);
	}

	public String getConnectDeviceName() {
		// Returns "" rather than null when absent.
		return state.getString(NAME, "");
	}

	public void setAutoAcept(boolean flag) {
		// The flag travels as arg1, 1 or 0.
		send(CMD_AUTO_ANSWER, flag ? 1 : 0, null);
	}

	public boolean getAutoAcept() {
		return state.getBoolean(AUTO_ANSWER);
	}
}

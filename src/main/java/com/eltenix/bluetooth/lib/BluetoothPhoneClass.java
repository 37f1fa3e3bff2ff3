package com.eltenix.bluetooth.lib;

import android.content.Context;

import java.io.Serializable;

/** Calls (hands-free), through the Bluetooth service. */
public class BluetoothPhoneClass extends BluetoothClient {
	public interface onListChangeListener {
		/** what: 0 ready, 1 SCO state in arg1, 3 call time tick, 100 device disconnected. */
		void onListener(int what, int arg1, int arg2);
		/** A call: number and, as call type, its JacState.eCallState value. */
		void onPhoneData(BluetoothPhoneBookData bluetoothPhoneBookData);
	}

	private onListChangeListener listener;

	public BluetoothPhoneClass() {
		super(KIND_PHONE);
	}

	public void intiBluetoothPhoneCall(Context context, onListChangeListener listener) {
		this.listener = listener;
		bind(context);
	}

	public void deinitBluetoothPhoneCall() {
		unbind();
	}

	@Override
	void dispatch(int what, int arg1, int arg2, Serializable data) {
		if (data != null) {
			listener.onPhoneData((BluetoothPhoneBookData) data);
		} else {
			listener.onListener(what, arg1, arg2);
		}
	}

	public void acceptCall() {
		send(CMD_ACCEPT, 0, null);
	}

	public void rejectCall() {
		send(CMD_REJECT, 0, null);
	}

	public void terminateCall() {
		send(CMD_TERMINATE, 0, null);
	}

	/** 0-9, 10 '*', 11 '#'. */
	public void sendDTMFCode(byte dtmfCode) {
		send(CMD_DTMF, dtmfCode, null);
	}

	/** true: the call audio goes to the phone (AG), false: back to the car. */
	public void switchAudioMode(boolean towardsAG) {
		send(CMD_AUDIO, towardsAG ? 1 : 0, null);
	}

	public boolean isMicMute() {
		return state.getBoolean(MIC_MUTE);
	}

	public void muteMic(boolean mute) {
		send(CMD_MUTE_MIC, mute ? 1 : 0, null);
	}

	public String getRemoteAddr() {
		return state.getString(ADDR);
	}
}

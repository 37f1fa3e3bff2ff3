package com.eltenix.bluetooth.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.Serializable;

/**
 * The binding that the four helpers share. It binds to the Bluetooth service that BluetoothManager
 * names, sends commands as Messenger messages and keeps the state bundle of every reply, which the
 * helpers' getters read. A reply carrying DATA goes to the helper's data callback, any other reply
 * to its onListener with the reply's what code.
 */
public abstract class BluetoothClient {
	/** Commands (what); a flag or code rides in arg1, an address or number in TEXT. */
	public static final int CMD_REGISTER = 0, CMD_UNREGISTER = 1, CMD_ON = 2, CMD_OFF = 3,
			CMD_SCAN = 4, CMD_STOP_SCAN = 5, CMD_CONNECT = 6, CMD_DISCONNECT = 7, CMD_REMOVE = 8,
			CMD_BONDED = 9, CMD_PAIR = 10, CMD_AUTO_CONNECT = 11, CMD_PLAY = 12, CMD_PAUSE = 13,
			CMD_NEXT = 14, CMD_PREV = 15, CMD_DOWNLOAD = 16, CMD_STOP_DOWNLOAD = 17, CMD_DIAL = 18,
			CMD_AUTO_ANSWER = 19, CMD_ACCEPT = 20, CMD_REJECT = 21, CMD_TERMINATE = 22,
			CMD_DTMF = 23, CMD_AUDIO = 24, CMD_MUTE_MIC = 25;
	/** Client kinds (arg1 of CMD_REGISTER): each kind gets its own what codes. */
	public static final int KIND_SET = 0, KIND_MUSIC = 1, KIND_PHONEBOOK = 2, KIND_PHONE = 3;
	/** A reply that only brings the state. */
	public static final int MSG_STATE = -1;
	/** Bundle keys. */
	public static final String TEXT = "text", DATA = "data", ON = "on", AUTO_CONNECT = "autoConnect",
			CONTACTS_STATE = "contactsState", CALLLOG_STATE = "calllogState",
			CONTACTS_COUNT = "contactsCount", CALLLOG_COUNT = "calllogCount", ADDR = "addr",
			NAME = "name", MIC_MUTE = "micMute", AUTO_ANSWER = "autoAnswer", MUSIC = "music";
	private static final String TAG = "BluetoothClient";

	private final int kind;
	private Context context;
	private Messenger service;
	protected volatile Bundle state = new Bundle();

	private final Messenger reply = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			state = msg.getData();
			Serializable data = state.getSerializable(DATA);
			if (msg.what != MSG_STATE) {
				dispatch(msg.what, msg.arg1, msg.arg2, data);
			}
		}
	});

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			send(CMD_REGISTER, kind, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	BluetoothClient(int kind) {
		this.kind = kind;
	}

	/** data != null: the helper's data callback; else its onListener. */
	abstract void dispatch(int what, int arg1, int arg2, Serializable data);

	void bind(Context context) {
		this.context = context;
		Intent intent = new Intent().setComponent(new ComponentName(
				BluetoothManager.SERVICE_PACKAGENAME, BluetoothManager.CLASSNAME));
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	void unbind() {
		send(CMD_UNREGISTER, 0, null);
		service = null;
		context.unbindService(connection);
	}

	/** Commands made before the service is connected are dropped. */
	void send(int what, int arg1, String text) {
		Messenger target = service;
		if (target == null) {
			Log.e(TAG, "not connected, command dropped: " + what);
			return;
		}
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.getData().putString(TEXT, text);
		msg.replyTo = reply;
		try {
			target.send(msg);
		} catch (RemoteException e) {
			Log.e(TAG, "send " + what, e);
		}
	}
}

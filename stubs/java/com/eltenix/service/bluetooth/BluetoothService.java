/*
 * Messages from clients run on the main looper through command, and after each one every
 * registered client gets MSG_STATE; each reply carries a fresh state Bundle (power, auto flags,
 * download states and counts, and the connected phone with its track), so clients need not track
 * changes themselves. A client registers with its kind in arg1, and send then reaches only clients
 * of that kind, or all of them for kind -1. An unbonded phone is held as pairing until CMD_PAIR
 * with arg1 1 bonds it and connects it, and connecting resets the track and the download counters.
 * The phonebook download finishes in a single posted step that writes every row and then reports
 * state 4 for both lists. Calls move through call(), which starts a one-second tick on active
 * calls and stops it on termination.
 */
package com.eltenix.service.bluetooth;

import static com.eltenix.bluetooth.lib.BluetoothClient.*;
import static com.eltenix.bluetooth.lib.BluetoothManager.*;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.eltenix.bluetooth.lib.BluetoothDeviceData;
import com.eltenix.bluetooth.lib.BluetoothMusicData;
import com.eltenix.bluetooth.lib.BluetoothPhoneBookData;
import com.eltenix.globallib.contentprovider.ContentData;
import com.eltenix.globallib.globaldatamanager.GlobaldataManager;
import com.eltenix.state.JacState.eCallState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the head unit's Bluetooth stack and the phones at the other end: a Service with a
 * Messenger that serves BluetoothClient's commands. The host fills {@link #nearby} with phones
 * (their contacts, call log and tracks) and calls {@link #incomingCall}. The phonebook download
 * writes into BluetoothProvider; the global data keys are kept current.
 */
public class BluetoothService extends Service {
	/** A phone in range. */
	public static class Phone {
		public final String address, name;
		/** {name, number, ...} */
		public final List<String[]> contacts = new ArrayList<>();
		/** {number, name ("" unknown), call type, time} */
		public final List<String[]> calls = new ArrayList<>();
		/** {title, artist, album} */
		public final List<String[]> tracks = new ArrayList<>();

		public Phone(String address, String name) {
			this.address = address;
			this.name = name;
		}
	}

	private static final long SCAN_MS = 10000;
	private static final Uri URI_CONTACTS = Uri.parse("content://com.autochips.bluetooth.contacts/bluetooth_contacts_table");
	private static final Uri URI_DATA = Uri.parse("content://com.autochips.bluetooth.contactsData/bluetooth_contacts_data_table");
	private static final Uri URI_CALLLOG = Uri.parse("content://com.autochips.bluetooth.calllog/bluetooth_calllog_table");
	private static final Uri URI_GLOBAL = Uri.parse("content://" + ContentData.AUTHORITY + "/" + ContentData.TAB_CUSTOME_DATA);

	/** The running service, for the host. */
	public static BluetoothService instance;
	public final List<Phone> nearby = new ArrayList<>();
	/** The DTMF digits sent in calls. */
	public final StringBuilder dtmf = new StringBuilder();

	private final Map<Messenger, Integer> clients = new LinkedHashMap<>();
	private final List<Phone> bonded = new ArrayList<>();
	private Phone connected, pairing, history;
	private boolean on, autoConnect = true, micMute, autoAnswer;
	private int playStatus = MUSIC_STATE_STOP, track, contactsState, calllogState, contactsCount, calllogCount;
	private int callState = eCallState.eCall_Idle.nativeInt;
	private String callNumber = "";

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			command(msg);
			send(-1, MSG_STATE, 0, null);
		}
	};
	private final Messenger messenger = new Messenger(handler);

	private final Runnable scanEnd = new Runnable() {
		@Override
		public void run() {
			put(GlobaldataManager.KEY_BT_DISCOVERING, "0");
			send(KIND_SET, 5, 0, null);
		}
	};

	private final Runnable callTime = new Runnable() {
		@Override
		public void run() {
			send(KIND_PHONE, 3, 0, null);
			handler.postDelayed(this, 1000);
		}
	};

	private final Runnable download = new Runnable() {
		@Override
		public void run() {
			if (connected != null && contactsState == 1) {
				writePhonebook(connected);
				downloadState(2, 4);
				downloadState(3, 4);
				send(-1, MSG_STATE, 0, null);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		instance = null;
		super.onDestroy();
	}

	/** A call from the connected phone's side. */
	public void incomingCall(String number) {
		if (connected != null) {
			call(eCallState.eCall_Incoming, number);
			if (autoAnswer) {
				call(eCallState.eCall_Active, number);
			}
			send(-1, MSG_STATE, 0, null);
		}
	}

	private void command(Message msg) {
		String text = msg.getData().getString(TEXT);
		Phone phone = find(text);
		boolean flag = msg.arg1 == 1;
		switch (msg.what) {
			case CMD_REGISTER:
				clients.put(msg.replyTo, msg.arg1);
				reply(msg.replyTo, 0, 0, null);
				break;
			case CMD_UNREGISTER:
				clients.remove(msg.replyTo);
				break;
			case CMD_ON:
				if (!on) {
					on = true;
					put(GlobaldataManager.KEY_BT_CONNECT_STATE, "1");
					send(KIND_SET, 1, 0, null);
					if (autoConnect && history != null && bonded.contains(history)) {
						connect(history);
					}
				}
				break;
			case CMD_OFF:
				if (on) {
					if (connected != null) {
						disconnect();
					}
					on = false;
					put(GlobaldataManager.KEY_BT_CONNECT_STATE, "0");
					send(KIND_SET, 3, 0, null);
				}
				break;
			case CMD_SCAN:
				if (on) {
					put(GlobaldataManager.KEY_BT_DISCOVERING, "1");
					send(KIND_SET, 4, 0, null);
					for (Phone p : nearby) {
						if (!bonded.contains(p)) {
							send(KIND_SET, 0, 0, device(p, BLUETOOTH_DEVICE_NOBOND));
						}
					}
					handler.postDelayed(scanEnd, SCAN_MS);
				}
				break;
			case CMD_STOP_SCAN:
				if (handler.hasCallbacks(scanEnd)) {
					handler.removeCallbacks(scanEnd);
					scanEnd.run();
				}
				break;
			case CMD_CONNECT:
				if (on && phone != null && phone != connected) {
					if (connected != null) {
						disconnect();
					}
					if (bonded.contains(phone)) {
						connect(phone);
					} else {
						pairing = phone;
						send(KIND_SET, 6, 0, null);
					}
				}
				break;
			case CMD_PAIR:
				if (pairing != null && flag) {
					bonded.add(pairing);
					send(KIND_SET, 0, 0, device(pairing, BLUETOOTH_DEVICE_BONDED));
					connect(pairing);
				}
				pairing = null;
				break;
			case CMD_DISCONNECT:
				if (phone != null && phone == connected) {
					disconnect();
				}
				break;
			case CMD_REMOVE:
				if (phone != null && phone == connected) {
					disconnect();
				}
				if (bonded.remove(phone)) {
					send(KIND_SET, 0, 0, device(phone, BLUETOOTH_DEVICE_NOBOND));
				}
				break;
			case CMD_BONDED:
				for (Phone p : bonded) {
					send(KIND_SET, 0, 0, device(p, p == connected ? BLUETOOTH_DEVICE_STATE_CONNECT : BLUETOOTH_DEVICE_BONDED));
				}
				break;
			case CMD_AUTO_CONNECT:
				autoConnect = flag;
				break;
			case CMD_PLAY:
			case CMD_PAUSE:
				if (music(1) != null) {
					playStatus = msg.what == CMD_PLAY ? MUSIC_STATE_PLAY : MUSIC_STATE_PAUSE;
					send(KIND_MUSIC, 0, 0, music(1));
				}
				break;
			case CMD_NEXT:
			case CMD_PREV:
				if (music(0) != null) {
					int count = connected.tracks.size();
					track = (track + (msg.what == CMD_NEXT ? 1 : count - 1)) % count;
					send(KIND_MUSIC, 0, 0, music(0));
				}
				break;
			case CMD_DOWNLOAD:
				if (connected != null && contactsState != 1) {
					downloadState(2, 1);
					downloadState(3, 1);
					handler.post(download);
				}
				break;
			case CMD_STOP_DOWNLOAD:
				if (contactsState == 1) {
					downloadState(2, 2);
					downloadState(3, 2);
				}
				break;
			case CMD_DIAL:
				if (connected != null && !inCall()) {
					call(eCallState.eCall_Dialing, text);
				}
				break;
			case CMD_AUTO_ANSWER:
				autoAnswer = flag;
				break;
			case CMD_ACCEPT:
				if (callState == eCallState.eCall_Incoming.nativeInt) {
					call(eCallState.eCall_Active, callNumber);
				}
				break;
			case CMD_REJECT:
				if (callState == eCallState.eCall_Incoming.nativeInt) {
					call(eCallState.eCall_Terminated, callNumber);
				}
				break;
			case CMD_TERMINATE:
				if (inCall()) {
					call(eCallState.eCall_Terminated, callNumber);
				}
				break;
			case CMD_DTMF:
				if (callState == eCallState.eCall_Active.nativeInt) {
					dtmf.append("0123456789*#".charAt(msg.arg1));
				}
				break;
			case CMD_AUDIO:
				if (callState == eCallState.eCall_Active.nativeInt) {
					send(KIND_PHONE, 1, flag ? 0 : 1, null);
				}
				break;
			case CMD_MUTE_MIC:
				micMute = flag;
				break;
		}
	}

	private Phone find(String address) {
		for (Phone p : nearby) {
			if (p.address.equals(address)) {
				return p;
			}
		}
		return null;
	}

	private void connect(Phone phone) {
		connected = history = phone;
		track = contactsState = calllogState = contactsCount = calllogCount = 0;
		playStatus = MUSIC_STATE_STOP;
		put(GlobaldataManager.KEY_BT_HIS_CONNECT_DEV, phone.address);
		put(GlobaldataManager.KEY_BT_CONNECT_STATE, "2");
		send(KIND_SET, 0, 0, device(phone, BLUETOOTH_DEVICE_STATE_CONNECT));
		if (music(0) != null) {
			send(KIND_MUSIC, 0, 0, music(0));
		}
	}

	private void disconnect() {
		if (inCall()) {
			call(eCallState.eCall_Terminated, callNumber);
		}
		Phone phone = connected;
		connected = null;
		put(GlobaldataManager.KEY_BT_CONNECT_STATE, "1");
		send(KIND_SET, 0, 0, device(phone, BLUETOOTH_DEVICE_STATE_DISCONNECT));
		send(KIND_PHONEBOOK, BLUETOOTH_MSG_DISCONNECT, 0, null);
		send(KIND_PHONE, BLUETOOTH_MSG_DISCONNECT, 0, null);
	}

	private boolean inCall() {
		return callState != eCallState.eCall_Idle.nativeInt && callState != eCallState.eCall_Terminated.nativeInt;
	}

	/** Sets the call state: global data, the call page's data; SCO and the call timer follow it. */
	private void call(eCallState state, String number) {
		callState = state.nativeInt;
		callNumber = number;
		put(GlobaldataManager.KEY_BT_CALL_NUMBER, number);
		put(GlobaldataManager.KEY_BT_CALL_STATE, String.valueOf(callState));
		BluetoothPhoneBookData data = new BluetoothPhoneBookData();
		data.setPhoneNumber(number);
		data.setPhoneBookCallType(String.valueOf(callState));
		send(KIND_PHONE, 0, 0, data);
		if (state == eCallState.eCall_Active) {
			send(KIND_PHONE, 1, 1, null);
			handler.postDelayed(callTime, 1000);
		} else if (state == eCallState.eCall_Terminated) {
			handler.removeCallbacks(callTime);
			micMute = false;
			send(KIND_PHONE, 1, 0, null);
		}
	}

	/** what 2: contacts, 3: call log; state 1 start, 2 stop, 4 finish. */
	private void downloadState(int what, int state) {
		if (what == 2) {
			contactsState = state;
		} else {
			calllogState = state;
		}
		send(KIND_PHONEBOOK, what, state, null);
	}

	/** Replaces the phone's rows in the provider with its contacts and call log. */
	private void writePhonebook(Phone phone) {
		ContentResolver resolver = getContentResolver();
		String[] addr = { phone.address };
		resolver.delete(URI_DATA, "contacts_id IN (SELECT _id FROM bluetooth_contacts_table WHERE remote_addr=?)", addr);
		resolver.delete(URI_CONTACTS, "remote_addr=?", addr);
		resolver.delete(URI_CALLLOG, "remote_addr=?", addr);
		for (String[] contact : phone.contacts) {
			ContentValues values = new ContentValues();
			values.put("display_name", contact[0]);
			values.put("remote_path", "telecom/pb.vcf");
			values.put("remote_addr", phone.address);
			long id = ContentUris.parseId(resolver.insert(URI_CONTACTS, values));
			for (int i = 1; i < contact.length; i++) {
				values = new ContentValues();
				values.put("contacts_id", id);
				values.put("display_name", contact[0]);
				values.put("mime_type", "vnd.android.cursor.item/phone_v2");
				values.put("data1", contact[i]);
				resolver.insert(URI_DATA, values);
			}
			BluetoothPhoneBookData data = new BluetoothPhoneBookData();
			data.setPhoneName(contact[0]);
			data.setPhoneNumber(contact[1]);
			send(KIND_PHONEBOOK, 0, 0, data);
		}
		contactsCount = phone.contacts.size();
		calllogCount = phone.calls.size();
		for (String[] call : phone.calls) {
			ContentValues values = new ContentValues();
			values.put("phone_number", call[0]);
			values.put("display_name", call[1]);
			values.put("call_type", call[2]);
			values.put("call_time", call[3]);
			values.put("remote_addr", phone.address);
			resolver.insert(URI_CALLLOG, values);
		}
	}

	private void put(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(ContentData.KEY, key);
		values.put(ContentData.VALUE, value);
		getContentResolver().insert(URI_GLOBAL, values);
	}

	private static BluetoothDeviceData device(Phone phone, int status) {
		return new BluetoothDeviceData(phone.name, phone.address, status);
	}

	/** The connected phone's current track with the given notify type, null when none. */
	private BluetoothMusicData music(int notifyType) {
		if (connected == null || connected.tracks.isEmpty()) {
			return null;
		}
		String[] t = connected.tracks.get(track);
		return new BluetoothMusicData(notifyType, playStatus, t[0], t[1], t[2]);
	}

	private Bundle state() {
		Bundle b = new Bundle();
		b.putBoolean(ON, on);
		b.putBoolean(AUTO_CONNECT, autoConnect);
		b.putBoolean(MIC_MUTE, micMute);
		b.putBoolean(AUTO_ANSWER, autoAnswer);
		b.putInt(CONTACTS_STATE, contactsState);
		b.putInt(CALLLOG_STATE, calllogState);
		b.putInt(CONTACTS_COUNT, contactsCount);
		b.putInt(CALLLOG_COUNT, calllogCount);
		if (connected != null) {
			b.putString(ADDR, connected.address);
			b.putString(NAME, connected.name);
			b.putSerializable(MUSIC, music(0));
		}
		return b;
	}

	/** Sends to every client of the kind (-1: all), with the current state. */
	private void send(int kind, int what, int arg1, Serializable data) {
		for (Map.Entry<Messenger, Integer> client : clients.entrySet()) {
			if (kind == -1 || client.getValue() == kind) {
				reply(client.getKey(), what, arg1, data);
			}
		}
	}

	private void reply(Messenger client, int what, int arg1, Serializable data) {
		Message msg = Message.obtain(null, what, arg1, 0);
		Bundle b = state();
		b.putSerializable(DATA, data);
		msg.setData(b);
		try {
			client.send(msg);
		} catch (RemoteException e) {
			Log.e("BluetoothService", "reply " + what, e);
		}
	}
}

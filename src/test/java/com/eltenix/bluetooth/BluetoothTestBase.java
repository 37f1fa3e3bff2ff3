/*
 * Gives each Bluetooth test a fresh manager and service in one Robolectric app: setUpBluetooth
 * resets the manager's statics, registers the service and provider, makes the manager, waits with
 * settle() for the bind and then adds two nearby phones to the service. The Listener records every
 * callback into events or into the list fields, which tests compare after settle(). Tests must
 * call settle() after manager calls, since results arrive through the main looper and the
 * manager's own threads.
 */
package com.eltenix.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.Message;

import com.eltenix.bluetooth.Listener.*;
import com.eltenix.bluetooth.lib.*;
import com.eltenix.service.bluetooth.BluetoothProvider;
import com.eltenix.service.bluetooth.BluetoothService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Registers the stand-ins, makes the manager as a client app would and records what listeners get. */
@RunWith(RobolectricTestRunner.class)
public abstract class BluetoothTestBase {
	protected static final String A = "00:11:22:33:44:AA", B = "00:11:22:33:44:BB";
	/**
	 * Callbacks may come from threads other than the test's, so events is synchronized and the
	 * fields below are volatile.
	 */
	protected final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Each of these is replaced whole by the latest list callback, so a test sees only the last
	 * update.
	 */
	protected volatile List<String> paired, unpaired, contacts, callLogs;
	protected volatile BluetoothPhoneBookData call;
	protected volatile BluetoothMusicData music;
	protected BluetoothManager manager;
	protected BluetoothService service;
	/**
	 * Built per test instance, so each test starts with empty tracks, contacts and calls on both
	 * phones.
	 */
	protected BluetoothService.Phone phoneA = new BluetoothService.Phone(A, "Phone A"), phoneB = new BluetoothService.Phone(B, "Phone B");

	@Before
	public void setUpBluetooth() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		registerStandIns(app);
		manager = BluetoothManager.getBluetoothManagerInstance(app);
		settle();
		// Read only after settle(), because the service instance is set once the bind made by
		// getBluetoothManagerInstance has completed.
		service = BluetoothService.instance;
		service.nearby.add(phoneA);
		service.nearby.add(phoneB);
	}

	/**
	 * The host's part: the stand-ins registered for binding and for their authorities. Robolectric
	 * does not reset app statics, so the manager's singleton and shared caches are dropped too.
	 */
	public static void registerStandIns(Application app) throws Exception {
		// Clearing the singleton field makes getBluetoothManagerInstance build a new manager
		// instead of handing back the last test's one.
		Field field = BluetoothManager.class.getDeclaredField("blueManager");
		field.setAccessible(true);
		field.set(null, null);
		// The shared caches are cleared in place; without this, contacts from an earlier test
		// would still be served.
		for (String name : new String[] { "btPhoneBooks", "btCallLogs" }) {
			field = BluetoothManager.class.getDeclaredField(name);
			field.setAccessible(true);
			((List<?>) field.get(null)).clear();
		}
		BluetoothService.instance = null;
		// Registers the service component so a bind by package and class name resolves inside
		// Robolectric.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(
				new ComponentName(BluetoothManager.SERVICE_PACKAGENAME, BluetoothManager.CLASSNAME));
		ProviderInfo info = new ProviderInfo();
		info.authority = BluetoothProvider.AUTHORITIES;
		// The semicolon-separated authority string registers one provider for every authority in
		// it.
		Robolectric.buildContentProvider(BluetoothProvider.class).create(info);
	}

	/** Runs the main looper until it is idle and no query thread of the manager is left. */
	protected static void settle() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 500 rounds with a 10 ms sleep each, so about five seconds of waiting before the
		// test fails.
		for (int i = 0; i < 500; i++) {
			looper.idle();
			// Both must hold in the same round: a query thread can post new work to the looper
			// after it has gone idle.
			if (!queryRunning() && looper.isIdle()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("the manager's threads did not finish");
	}

	private static boolean queryRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Any thread whose class name starts with the manager's name plus "$" (a nested or
			// anonymous class of it) counts as a query thread; all others are ignored.
			if (thread.getClass().getName().startsWith(BluetoothManager.class.getName() + "$")) {
				return true;
			}
		}
		return false;
	}

	protected void connect(String address) throws InterruptedException {
		manager.openBluetooth();
		settle();
		manager.connectDevice(address);
		settle();
	}

	private static List<String> addresses(List<BluetoothDeviceData> list) {
		List<String> out = new ArrayList<>();
		for (BluetoothDeviceData d : list) {
			// Gives "address status" strings, so tests compare device and connect status in one
			// value.
			out.add(d.getRemote_device_macaddr() + " " + d.getRemote_connect_status());
		}
		return out;
	}

	protected static List<String> entries(List<BluetoothPhoneBookData> list) {
		List<String> out = new ArrayList<>();
		for (BluetoothPhoneBookData d : list) {
			out.add(d.getPhoneName() + " " + d.getPhoneNumber());
		}
		return out;
	}

	/** One listener for all six interfaces. */
	protected final Listener listener = new Listener();

	/**
	 * Implements all six listener interfaces so one object can be registered with every register
	 * and set method.
	 */
	protected class Listener implements BTSettingListener, BTConnectStatusListener, BTMusicListener,
			BTPhoneCallListener, BTPhonebookListener, BTCallLogListener {
		public void onNotifyBTSwitchStateOn() { events.add("on"); }
		public void onNotifyBTSwitchStateOff() { events.add("off"); }
		public void onNotifyOnUpdateUIPairedList(List<BluetoothDeviceData> list) { paired = addresses(list); }
		public void onNotifyOnUpdateUIUnpairedList(List<BluetoothDeviceData> list) { unpaired = addresses(list); }
		public void onNotifyScanDeviceStart() { events.add("scan start"); }
		public void onNotifyScanDeviceEnd() { events.add("scan end"); }
		public void onNotifyBTConnectStateChange(int state) { events.add("connect state " + state); }
		public void onNotifyBTMusicInitSuccess() { events.add("music ready"); }
		public void onNotifyBTMusicID3Info(BluetoothMusicData data) { music = data; events.add("id3 " + data.getTitle()); }
		public void onNotifyBTMusicPlayState(BluetoothMusicData data) { events.add("play state " + data.getPlay_status()); }
		public void onNotifyServieReady() { events.add("phone ready"); }
		public void onNotifySocState(Message msg) { events.add("sco " + msg.arg1); }
		public void onNotifyPhoneCallUI(BluetoothPhoneBookData data) { call = data; events.add("call " + data.getPhoneBookCallType()); }
		public void onNotifyPhoneCallTime() { events.add("call time"); }
		public void onNotifyServiceDisconnect() { events.add("phone disconnect"); }
		public void onNotifyDownloadContactsStart() { events.add("contacts start"); }
		public void onNotifyDownloadContactsStop() { events.add("contacts stop"); }
		public void onNotifyDownloadContactsError() { events.add("contacts error"); }
		public void onNotifyDownloadContactsFinish() { events.add("contacts finish"); }
		/**
		 * Counts and indexes are ignored; only start, stop, error and finish events and the final
		 * lists are recorded.
		 */
		public void onNotifyDownloadContactsCount(int count) { }
		public void onNotifyDownloadContactsIndex(int index) { }
		public void onNotifyDownloadContactsList(List<BluetoothPhoneBookData> list) { contacts = entries(list); }
		public void onNotifyDownloadCallLogsStart() { events.add("calllogs start"); }
		public void onNotifyDownloadCallLogsStop() { events.add("calllogs stop"); }
		public void onNotifyDownloadCallLogsError() { events.add("calllogs error"); }
		public void onNotifyDownloadCallLogsFinish() { events.add("calllogs finish"); }
		public void onNotifyDownloadCallLogsCount(int count) { }
		public void onNotifyDownloadCallLogsIndex(int index) { }
		public void onNotifyDownloadCallLogsList(List<BluetoothPhoneBookData> list) { callLogs = entries(list); }
	}
}

/*
 * Runs the Bluetooth library against an in-process service under Robolectric. It registers the
 * service component with the shadow package manager and creates the provider under its authority,
 * then gets the manager and registers one dynamic proxy as all six listeners. It puts two phones
 * in the service's nearby list and drives the manager through switching on, scanning, connecting,
 * downloading and querying contacts, music and a call, printing every callback. Each step whose
 * replies matter is followed by settle(), so queued main-looper messages are delivered before the
 * next command.
 */
package com.eltenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.Message;

import com.eltenix.bluetooth.Listener.*;
import com.eltenix.bluetooth.lib.BluetoothManager;
import com.eltenix.service.bluetooth.BluetoothProvider;
import com.eltenix.service.bluetooth.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/** A client app of the Bluetooth library: mvn -q test -Dtest=BluetoothExample */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: the Bluetooth service stand-in for binding, the provider for its authorities.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(
				new ComponentName(BluetoothManager.SERVICE_PACKAGENAME, BluetoothManager.CLASSNAME));
		ProviderInfo info = new ProviderInfo();
		info.authority = BluetoothProvider.AUTHORITIES;
		// create(info) attaches the provider under the authority set on info just above, so
		// resolver calls on BluetoothProvider.AUTHORITIES reach this instance.
		Robolectric.buildContentProvider(BluetoothProvider.class).create(info);

		BluetoothManager manager = BluetoothManager.getBluetoothManagerInstance(app);
		// One listener for all six interfaces: prints each callback with what it received.
		Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BTSettingListener.class, BTConnectStatusListener.class, BTMusicListener.class,
						BTPhoneCallListener.class, BTPhonebookListener.class, BTCallLogListener.class },
				(proxy, method, args) -> {
					// Only the first argument is printed: no-arg callbacks print an empty string,
					// a Message prints just arg1, anything else prints via string concatenation;
					// e.g. onNotifyBTConnectStateChange(2) prints "onNotifyBTConnectStateChange
					// 2".
					Object arg = args == null ? "" : args[0] instanceof Message ? "arg1=" + ((Message) args[0]).arg1 : args[0];
					System.out.println(method.getName() + " " + arg);
					// Every method of the six interfaces returns void, so null is a valid result
					// for each callback.
					return null;
				});
		manager.registerBTSettingListener((BTSettingListener) listener);
		manager.setBTConnectStatusListener((BTConnectStatusListener) listener);
		manager.registerBTMusicListener((BTMusicListener) listener);
		manager.registerBTPhoneListener((BTPhoneCallListener) listener);
		manager.registerBTPhonebookListener((BTPhonebookListener) listener);
		manager.registerBTCallLogListener((BTCallLogListener) listener);
		// Lets pending main-looper messages run before the first command is sent.
		settle();

		// The phones in range.
		BluetoothService.Phone phone = new BluetoothService.Phone("AC:37:43:10:20:30", "My phone");
		phone.contacts.add(new String[] { "张三", "13800000001" });
		phone.contacts.add(new String[] { "Li Si", "13900000002", "02155501234" });
		phone.calls.add(new String[] { "13900000002", "", "1", "2026-12-16 09:30" });
		phone.tracks.add(new String[] { "Song 1", "Artist", "Album" });
		phone.tracks.add(new String[] { "Song 2", "Artist", "Album" });
		// Only the first phone is connected below; the second is in range but no later call names
		// it.
		BluetoothService.instance.nearby.add(phone);
		BluetoothService.instance.nearby.add(new BluetoothService.Phone("AC:37:43:40:50:60", "Other phone"));

		manager.openBluetooth();
		settle();
		manager.startSearch();
		settle();
		manager.stopSearch();
		manager.connectDevice(phone.address);
		settle();
		manager.downloadContacts();
		settle();
		// Each query prints the manager's result for a number fragment or a name fragment; the
		// last passes lower case while the stored name starts with a capital.
		System.out.println("queryContactsByNumber(1380) = " + manager.queryContactsByNumber("1380"));
		System.out.println("queryContactsByName(张) = " + manager.queryContactsByName("张"));
		System.out.println("queryContactsByName(li) = " + manager.queryContactsByName("li"));
		// play and next are sent back to back and are handled in order during the following
		// settle.
		manager.play();
		manager.next();
		settle();
		manager.hfpCall("10086");
		settle();
		manager.terminateCall();
		settle();
	}

	/** Delivers the service's messages and lets the manager's query threads finish. */
	private static void settle() throws InterruptedException {
		// Four rounds of idling the main looper and sleeping 50 ms, about 200 ms of real time;
		// messages posted by background threads after one idle are picked up by the next.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}

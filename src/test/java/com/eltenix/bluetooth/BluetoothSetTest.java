/*
 * Checks switching, scanning, connecting and device lists through the manager, using phones A and
 * B that the base class puts in the service's nearby list. Events and the paired and unpaired
 * lists come from the shared listener, so each test asserts on what the callbacks delivered after
 * settle().
 */
package com.eltenix.bluetooth;

import static com.eltenix.bluetooth.lib.BluetoothManager.*;
import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class BluetoothSetTest extends BluetoothTestBase {
	@Test
	public void switchesOnAndOff() throws Exception {
		manager.registerBTSettingListener(listener);
		manager.setBTConnectStatusListener(listener);
		manager.openBluetooth();
		settle();
		assertTrue(manager.isBTOn());
		manager.closeBluetooth();
		settle();
		assertFalse(manager.isBTOn());
		// The expected order puts each connect-state event before the matching on or off event.
		assertEquals(Arrays.asList("connect state 1", "on", "connect state 0", "off"), events);
	}

	@Test
	public void scanListsNearbyDevicesWhileDiscovering() throws Exception {
		manager.registerBTSettingListener(listener);
		manager.openBluetooth();
		settle();
		manager.startSearch();
		settle();
		assertTrue(manager.getBTIsDisCovering());
		// Unpaired devices arrive in the order they were added to nearby in setUp, A before B.
		assertEquals(Arrays.asList(A + " " + BLUETOOTH_DEVICE_NOBOND, B + " " + BLUETOOTH_DEVICE_NOBOND), unpaired);
		manager.stopSearch();
		settle();
		assertFalse(manager.getBTIsDisCovering());
		assertEquals(Arrays.asList("on", "scan start", "scan end"), events);
	}

	@Test
	public void connectPairsAndKeepsTheHistoryDevice() throws Exception {
		// The name is set before Bluetooth is opened and is expected to be kept after connecting.
		manager.setBTName("Car");
		connect(A);
		assertTrue(manager.isConnect());
		assertEquals(A, manager.getHistoryConnectDeviceAddress());
		assertEquals("Phone A", manager.getConnectDeviceName());
		assertEquals("Car", manager.getBTName());
		manager.disConnectDevice(A);
		settle();
		assertFalse(manager.isConnect());
		// The history address is expected to survive a disconnect.
		assertEquals(A, manager.getHistoryConnectDeviceAddress());
	}

	@Test
	public void autoConnectReconnectsTheHistoryDeviceOnSwitchOn() throws Exception {
		connect(A);
		manager.closeBluetooth();
		settle();
		manager.openBluetooth();
		// No connectDevice call here: reopening alone is expected to reconnect the history device.
		settle();
		assertTrue(manager.isConnect());
		manager.setAutoConnect(false);
		manager.closeBluetooth();
		// No settle() between close and open, so both run before the manager's threads are waited
		// for; with auto-connect off, no reconnect is expected.
		manager.openBluetooth();
		settle();
		assertFalse(manager.getAutoConnect());
		assertFalse(manager.isConnect());
	}

	@Test
	public void deviceMovesBetweenPairedAndUnpairedLists() throws Exception {
		manager.registerBTSettingListener(listener);
		manager.openBluetooth();
		manager.startSearch();
		settle();
		manager.connectDevice(A); // bond, then connect
		settle();
		assertEquals(List.of(A + " " + BLUETOOTH_DEVICE_STATE_CONNECT), paired);
		assertEquals(List.of(B + " " + BLUETOOTH_DEVICE_NOBOND), unpaired);
		manager.disConnectDevice(A); // kept in paired, also listed in unpaired
		settle();
		assertEquals(List.of(A + " " + BLUETOOTH_DEVICE_STATE_DISCONNECT), paired);
		// The disconnected device is appended after B in the unpaired list.
		assertEquals(List.of(B + " " + BLUETOOTH_DEVICE_NOBOND, A + " " + BLUETOOTH_DEVICE_STATE_DISCONNECT), unpaired);
		manager.removeDevice(A); // unbond
		settle();
		assertEquals(List.of(), paired);
		assertEquals(List.of(B + " " + BLUETOOTH_DEVICE_NOBOND, A + " " + BLUETOOTH_DEVICE_NOBOND), unpaired);
	}
}

/*
 * Fills phone A's contacts and call log, connects and downloads through the manager, then checks
 * what the listeners receive, the download states and counts, and the manager's queries by number
 * and by name. A second download, a stop, a listener registered again and a release are also
 * checked for how they affect the cached lists and the bound service.
 */
package com.eltenix.bluetooth;

import static com.eltenix.bluetooth.lib.BluetoothManager.*;
import static org.junit.Assert.*;

import com.eltenix.service.bluetooth.BluetoothService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class BluetoothPhonebookTest extends BluetoothTestBase {
	private void download() throws Exception {
		// A contact with two numbers is expected to give two entries with the same name, so three
		// entries come from two contacts.
		phoneA.contacts.add(new String[] { "张三", "13800000001", "021555" });
		phoneA.contacts.add(new String[] { "Li Si", "13900000002" });
		// Call log rows are number, empty name, type and time; the test expects the manager to
		// fill in the name from the contacts.
		phoneA.calls.add(new String[] { "13900000002", "", "1", "2026-12-01 10:00" });
		phoneA.calls.add(new String[] { "10086", "", "2", "2026-12-02 10:00" });
		manager.registerBTPhonebookListener(listener);
		manager.registerBTCallLogListener(listener);
		connect(A);
		manager.downloadContacts();
		settle();
	}

	@Test
	public void downloadFillsContactsAndStates() throws Exception {
		download();
		assertEquals(Arrays.asList("张三 13800000001", "张三 021555", "Li Si 13900000002"), contacts);
		assertTrue(events.containsAll(List.of("contacts start", "contacts finish", "calllogs start", "calllogs finish")));
		assertEquals(4, manager.getContactsDownState());
		// The state 4 and counts of 2 are the values this test expects after both downloads
		// finish; the counts are per contact and per log row, not per entry.
		assertEquals(4, manager.getContCallhistroyState());
		assertEquals(2, manager.getContactsDownNumber());
		assertEquals(2, manager.getCallhistroyNumber());
	}

	@Test
	public void callLogsComeNewestFirstWithContactNames() throws Exception {
		download();
		// The newer call comes first; its number matches no contact, so its name is empty and
		// entries() gives a leading space.
		assertEquals(Arrays.asList(" 10086", "Li Si 13900000002"), callLogs);
	}

	@Test
	public void searchByNumber() throws Exception {
		download();
		List<String> found = entries(manager.queryContactsByNumber("555"));
		assertEquals(List.of("张三 021555"), found);
	}

	@Test
	public void searchByNameMatchesPinyin() throws Exception {
		download();
		// Both entries of the first contact match both the pinyin spelling and the character
		// itself.
		assertEquals(2, manager.queryContactsByName("zhang").size());
		assertEquals(2, manager.queryContactsByName("张").size());
		// The upper-case query is expected to match the other contact's name regardless of case.
		assertEquals(1, manager.queryContactsByName("LI").size());
	}

	@Test
	public void downloadStartClearsAndFinishReadsTheStoreAgain() throws Exception {
		download();
		phoneA.contacts.remove(0);
		manager.downloadContacts();
		// Read before the download starts: the cache holds the store's old rows again.
		assertEquals(3, manager.queryContacts(PHONEBOOK_CONTACT_TYPE).size());
		settle();
		// After the new download the listener's list is replaced by the single remaining contact,
		// not merged with the old rows.
		assertEquals(List.of("Li Si 13900000002"), contacts);
	}

	@Test
	public void syncedCacheIsServedUntilItIsCleared() throws Exception {
		download();
		assertEquals(3, manager.queryContacts(PHONEBOOK_CONTACT_TYPE).size()); // served, not appended again
		manager.stopDownloadContacts();
		assertEquals(3, manager.queryContacts(PHONEBOOK_CONTACT_TYPE).size()); // read from the store
	}

	@Test
	public void contactByNumberOnlyForTheConnectedDevice() throws Exception {
		download();
		assertEquals("Li Si", manager.getContactByNumber("13900000002"));
		manager.connectDevice(B);
		settle();
		// For a device other than the one that synced, the lookup gives an empty string, not null.
		assertEquals("", manager.getContactByNumber("13900000002"));
	}

	@Test
	public void registeringAgainAfterAStoppedDownloadListsEachEntryOnce() throws Exception {
		download();
		manager.downloadContacts();
		manager.stopDownloadContacts();
		settle();
		manager.registerBTPhonebookListener(listener);
		manager.registerBTCallLogListener(listener);
		settle();
		// Starting and at once stopping a download, then registering again, must not repeat
		// entries: the counts stay 3 and 2.
		assertEquals(3, contacts.size());
		assertEquals(2, callLogs.size());
	}

	@Test
	public void releaseUnbindsTheService() throws Exception {
		manager.registerBTPhoneListener(listener);
		settle();
		manager.release();
		settle();
		// The release is expected to clear the service's static instance, which shows the manager
		// unbound.
		assertNull(BluetoothService.instance);
		// A manager asked for after the release binds again.
		getBluetoothManagerInstance(RuntimeEnvironment.getApplication()).openBluetooth();
		settle();
		assertNotNull(BluetoothService.instance);
	}

	@Test
	public void releaseWithoutPhoneListenerUnbindsTheService() throws Exception {
		manager.registerBTSettingListener(listener);
		manager.registerBTMusicListener(listener);
		settle();
		manager.release();
		settle();
		assertNull(BluetoothService.instance);
	}
}

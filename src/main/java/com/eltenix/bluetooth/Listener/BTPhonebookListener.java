/*
 * Callbacks for a contacts download: its start, stop, error and finish, the total count, progress
 * by index and the downloaded entries.
 */
package com.eltenix.bluetooth.Listener;

import com.eltenix.bluetooth.lib.BluetoothPhoneBookData;

import java.util.List;

public interface BTPhonebookListener {
	void onNotifyDownloadContactsStart();
	void onNotifyDownloadContactsStop();
	void onNotifyDownloadContactsError();
	void onNotifyDownloadContactsFinish();
	void onNotifyDownloadContactsCount(int count);
	void onNotifyDownloadContactsIndex(int index);
	void onNotifyDownloadContactsList(List<BluetoothPhoneBookData> list);
}

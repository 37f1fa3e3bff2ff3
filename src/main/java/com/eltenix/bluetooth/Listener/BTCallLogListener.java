/*
 * Callbacks for a call log download: its start, stop, error and finish, the total count, progress
 * by index and the downloaded entries.
 */
package com.eltenix.bluetooth.Listener;

import com.eltenix.bluetooth.lib.BluetoothPhoneBookData;

import java.util.List;

public interface BTCallLogListener {
	void onNotifyDownloadCallLogsStart();
	void onNotifyDownloadCallLogsStop();
	void onNotifyDownloadCallLogsError();
	void onNotifyDownloadCallLogsFinish();
	void onNotifyDownloadCallLogsCount(int count);
	void onNotifyDownloadCallLogsIndex(int index);
	void onNotifyDownloadCallLogsList(List<BluetoothPhoneBookData> list);
}

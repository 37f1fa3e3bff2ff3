/*
 * Callbacks for the phone's player: ready, track metadata and play state.
 */
package com.eltenix.bluetooth.Listener;

import com.eltenix.bluetooth.lib.BluetoothMusicData;

public interface BTMusicListener {
	void onNotifyBTMusicInitSuccess();
	void onNotifyBTMusicID3Info(BluetoothMusicData data);
	void onNotifyBTMusicPlayState(BluetoothMusicData data);
}

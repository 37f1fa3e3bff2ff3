/*
 * An immutable track record sent as Serializable in reply bundles. notifyType tells whether the
 * record brings metadata or a play-state change, and the same class carries both.
 */
package com.eltenix.bluetooth.lib;

import java.io.Serializable;

/** Track data of the phone's player. notifyType 0: metadata, else play state; play status: MUSIC_STATE_*. */
public class BluetoothMusicData implements Serializable {
	private final int notifyType;
	private final int play_status;
	private final String title;
	private final String artist;
	private final String album;

	public BluetoothMusicData(int notifyType, int play_status, String title, String artist, String album) {
		this.notifyType = notifyType;
		this.play_status = play_status;
		this.title = title;
		this.artist = artist;
		this.album = album;
	}

	public int getNotifyType() {
		return notifyType;
	}

	public int getPlay_status() {
		return play_status;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		// E.g. "Song 1 / Artist / Album status 1"; missing fields print as "null".
		return title + " / " + artist + " / " + album + " status " + play_status;
	}
}

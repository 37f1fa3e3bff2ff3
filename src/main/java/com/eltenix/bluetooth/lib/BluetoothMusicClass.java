/*
 * Client-side control of the phone's player. It binds as KIND_MUSIC through BluetoothClient, turns
 * each player call into a command that carries no argument, and routes replies: a reply with
 * BluetoothMusicData goes to onBlueMusicData, any other to onListener. intiBluetoothMusic must
 * come first, since commands sent before the service connects are dropped. getBlueMusicData reads
 * the last state bundle, so it shows the latest reply rather than querying.
 */
package com.eltenix.bluetooth.lib;

import android.content.Context;

import java.io.Serializable;

/** The phone's music player, through the Bluetooth service. */
public class BluetoothMusicClass extends BluetoothClient {
	public interface onListChangeListener {
		/** what 0: ready. */
		void onListener(int what, int arg1, int arg2);
		void onBlueMusicData(BluetoothMusicData bluetoothMusicData);
	}

	private onListChangeListener listener;

	public BluetoothMusicClass() {
		super(KIND_MUSIC);
	}

	public void intiBluetoothMusic(Context context, onListChangeListener listener) {
		// Stored before bind, because dispatch uses it on the first reply.
		this.listener = listener;
		bind(context);
	}

	public void deinitBluetoothMusic() {
		unbind();
	}

	@Override
	void dispatch(int what, int arg1, int arg2, Serializable data) {
		if (data != null) {
			// Assumes that every data reply to this client kind is a BluetoothMusicData.
			listener.onBlueMusicData((BluetoothMusicData) data);
		} else {
			listener.onListener(what, arg1, arg2);
		}
	}

	public void play() {
		send(CMD_PLAY, 0, null);
	}

	public void pause() {
		send(CMD_PAUSE, 0, null);
	}

	public void next() {
		send(CMD_NEXT, 0, null);
	}

	public void prev() {
		send(CMD_PREV, 0, null);
	}

	/** true plays, false pauses. */
	public void setPlayerState(boolean flag) {
		send(flag ? CMD_PLAY : CMD_PAUSE, 0, null);
	}

	/** The current track, null while no phone with music is connected. */
	public BluetoothMusicData getBlueMusicData() {
		// null when the last state bundle has no MUSIC entry.
		return (BluetoothMusicData) state.getSerializable(MUSIC);
	}
}

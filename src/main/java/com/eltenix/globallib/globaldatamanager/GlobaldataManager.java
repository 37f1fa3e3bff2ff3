/*
 * Gives typed access to the key/value rows of one table of the global data provider. Each getter
 * runs a one-row query by key and falls back to a default, and each setter inserts a key/value
 * row. The observer registered in the constructor turns every change under the table's uri into a
 * handler message, so clients re-read on the handler's thread.
 */
package com.eltenix.globallib.globaldatamanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.eltenix.globallib.contentprovider.ContentData;
import com.eltenix.state.JacState;

/**
 * Reads and writes the key/value rows of a global data table; every change of the table is sent to
 * the handler as a message (what 0, obj the changed uri).
 */
public class GlobaldataManager {
	/** Values: JacState.eBTState (0 off, 1 on and not connected, 2 connected). */
	public static final String KEY_BT_CONNECT_STATE = "bt_connect_state";
	public static final String KEY_BT_HIS_CONNECT_DEV = "bt_history_device";
	public static final String KEY_BT_NAME = "bt_name";
	/** "1" while scanning, else "0". */
	public static final String KEY_BT_DISCOVERING = "bt_discovering";
	/** Values: JacState.eCallState. */
	public static final String KEY_BT_CALL_STATE = "bt_call_state";
	public static final String KEY_BT_CALL_NUMBER = "bt_call_number";

	private final ContentResolver resolver;
	private final Uri uri;

	public GlobaldataManager(Context context, final Handler handler, String table) {
		resolver = context.getContentResolver();
		uri = Uri.parse("content://" + ContentData.AUTHORITY + "/" + table);
		// true also reports changes to uris below the table, such as single rows.
		resolver.registerContentObserver(uri, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri changed) {
				// Only posts the message; the handler's thread does any reading.
				handler.obtainMessage(0, changed).sendToTarget();
			}
		});
	}

	/**
	 * Returns the first row's value for key, or def when the query gives no cursor or no row; a
	 * cursor that is returned is always closed.
	 */
	private String get(String key, String def) {
		Cursor cursor = resolver.query(uri, new String[] { ContentData.VALUE },
				ContentData.KEY + "=?", new String[] { key }, null);
		String value = def;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
			cursor.close();
		}
		return value;
	}

	private void put(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(ContentData.KEY, key);
		values.put(ContentData.VALUE, value);
		// Whether an existing row with the same key is replaced is up to the provider's insert.
		resolver.insert(uri, values);
	}

	public int getBTConnectState() {
		// A stored value that is not a decimal integer throws NumberFormatException; a missing row
		// reads as 0, off.
		return Integer.parseInt(get(KEY_BT_CONNECT_STATE, "0"));
	}

	public String getBTHisConnectDev() {
		return get(KEY_BT_HIS_CONNECT_DEV, "");
	}

	public String getBTName() {
		return get(KEY_BT_NAME, "");
	}

	public void setBTName(String name) {
		put(KEY_BT_NAME, name);
	}

	public boolean getBTIsDiscoverying() {
		// Only the exact string "1" counts as scanning; anything else, including a missing row, is
		// false.
		return "1".equals(get(KEY_BT_DISCOVERING, "0"));
	}

	public void setBTIsDiscoverying(boolean b) {
		put(KEY_BT_DISCOVERING, b ? "1" : "0");
	}

	public int getBTCallState() {
		// A missing row reads as the idle call state's native number.
		return Integer.parseInt(get(KEY_BT_CALL_STATE, String.valueOf(JacState.eCallState.eCall_Idle.nativeInt)));
	}

	public String getBTCallNumber() {
		return get(KEY_BT_CALL_NUMBER, "");
	}
}

package com.eltenix.service.bluetooth;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.eltenix.globallib.contentprovider.ContentData;

/**
 * Stand-in for the Bluetooth app's contacts, contacts data and call log providers and for the
 * global data provider of ContentData: one SQLite database; a uri's first path segment names the
 * table. An insert replaces a row with the same key (global data: one row per key).
 */
public class BluetoothProvider extends ContentProvider {
	/** The authorities it serves, for ProviderInfo.authority. */
	public static final String AUTHORITIES = "com.autochips.bluetooth.contacts;"
			+ "com.autochips.bluetooth.contactsData;com.autochips.bluetooth.calllog;" + ContentData.AUTHORITY;

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null database name makes SQLiteOpenHelper keep the database in memory, so each
		// provider built in registerStandIns starts with empty tables.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE bluetooth_contacts_table (_id INTEGER PRIMARY KEY,"
						+ " display_name TEXT, remote_path TEXT, remote_addr TEXT)");
				db.execSQL("CREATE TABLE bluetooth_contacts_data_table (_id INTEGER PRIMARY KEY,"
						+ " contacts_id INTEGER, display_name TEXT, mime_type TEXT, data1 TEXT, data2 TEXT)");
				db.execSQL("CREATE TABLE bluetooth_calllog_table (_id INTEGER PRIMARY KEY, phone_number TEXT,"
						+ " display_name TEXT, call_type TEXT, call_time TEXT, remote_addr TEXT)");
				db.execSQL("CREATE TABLE " + ContentData.TAB_CUSTOME_DATA + " (" + ContentData.KEY
						+ " TEXT PRIMARY KEY, " + ContentData.VALUE + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, selection, args,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insertWithOnConflict(uri.getPathSegments().get(0), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int count = helper.getWritableDatabase().update(uri.getPathSegments().get(0), values, selection, args);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int count = helper.getWritableDatabase().delete(uri.getPathSegments().get(0), selection, args);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

/*
 * Singleton façade that forwards Bluetooth commands from app code to four helper objects
 * (settings, music, phone call and phonebook) and turns their numeric callbacks into typed
 * listener calls. Helper callbacks arrive in the anonymous onListChangeListener fields. These
 * update the paired and unpaired device lists or the shared contact and call-log lists, then fan
 * out through the onNotify dispatch methods. Contacts and call logs are read from content
 * providers, filtered by the connected device's address, on background threads started by
 * registration or by sync-state callbacks. Obtain the instance with getBluetoothManagerInstance
 * and register the phone listener before using call methods. Call release when done; after that a
 * new instance must be obtained.
 */
package com.eltenix.bluetooth.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltenix.bluetooth.Listener.BTCallLogListener;
import com.eltenix.bluetooth.Listener.BTConnectStatusListener;
import com.eltenix.bluetooth.Listener.BTMusicListener;
import com.eltenix.bluetooth.Listener.BTPhoneCallListener;
import com.eltenix.bluetooth.Listener.BTPhonebookListener;
import com.eltenix.bluetooth.Listener.BTSettingListener;
import com.eltenix.bluetooth.lib.util.PinyinUtil;
import com.eltenix.globallib.contentprovider.ContentData;
import com.eltenix.globallib.globaldatamanager.GlobaldataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothManager {
	/**
	 * Static, so each new instance overwrites it; the only way to build one is through
	 * getBluetoothManagerInstance, which stores the application context rather than the caller's
	 * context.
	 */
	private static Context context;
	private  static  BluetoothManager blueManager;


	public static String PACKAGENAME = "com.eltenix.service";
	public static String SERVICE_PACKAGENAME = "com.eltenix.service";
	public static String CLASSNAME = "com.eltenix.service.bluetooth.BluetoothService";

	/**
	 * Setting listeners are called in registration order and each receives every dispatch;
	 * registering the same listener twice makes it fire twice, and remove drops only the first
	 * occurrence.
	 */
	private List<BTSettingListener> btSettinglisteners = new ArrayList<BTSettingListener>();

	/**
	 * The music, phone, phonebook, connect-status and call-log listeners hold one slot each, so a
	 * new registration replaces the previous listener.
	 */
	private  BTMusicListener btMusicListener;
	private  BTPhoneCallListener btPhoneCallListener;
	private BTPhonebookListener btPhonebooklister;
    private BTConnectStatusListener btConnectStatusListener;
	private BTCallLogListener btCallLogListener;

	/**
	 * Both device lists are handed to listeners by reference, so listeners see later changes made
	 * by the setting callback; they are plain ArrayLists with no locking of their own.
	 */
	private List<BluetoothDeviceData> btDevicePairedList = new ArrayList<BluetoothDeviceData>();
	private List<BluetoothDeviceData> btDeviceUnpairedList = new ArrayList<BluetoothDeviceData>();

	/**
	 * Codes for onNotifyBTSettingMethod, plus MSG_INIT_OK for the music dispatch; values overlap
	 * with other groups below, which works because each dispatcher only compares against its own
	 * group.
	 */
	public  static  final  int    MSG_INIT_OK = 0;
	public static final int MSG_BLUETOOTH_STATE_ON  = 1;
	public static final int MSG_BLUETOOTH_STATE_OFF = 2;
	public static final int MSG_BLUETOOTH_REFRESH  = 3;
	public static final int MSG_BLUETOOTH_UPDATA_PAIR_LIST = 4;
	public static final int MSG_BLUETOOTH_SCAN_START  = 5;
	public static final int MSG_BLUETOOTH_SCAN_END  = 6;
	public static final int MSG_BLUETOOTH_DELETE_DEVICE  = 7;


	public static final int MSG_BLUETOOTH_UPDATA_UNPAIR_LIST  = 8;
	public static final int MSG_BLUETOOTH_OPEN_PAIR_DIALOG  = 9;
	public static final int MSG_BLUETOOTH_DELETE_UNPAIR_DEVICE  = 10;


	/**
	 * mIsBTOn is refreshed by isBTOn and by setting callback code 0; mIsConnect is set by
	 * onBTDeviceChange.
	 */
	private boolean mIsBTOn = false;
	private boolean mIsAutoConnect = true;
	private boolean mIsBTOperation = false;
	private boolean mIsConnect = false;
	private boolean mIsNeedConnet = false;
	private int     mAutoStartPhoneBook = 1;
	/**
	 * Values of getRemote_connect_status tested in onBTDeviceChange.
	 */
	public static final int BLUETOOTH_DEVICE_BONDED = 0;
	public static final int BLUETOOTH_DEVICE_NOBOND = 1;
	public static final int BLUETOOTH_DEVICE_STATE_DISCONNECT = 2;
	public static final int BLUETOOTH_DEVICE_STATE_CONNECT = 3;
	private BluetoothSetClass bluetoothSetClass;

	private BluetoothMusicClass bluetoothMusicClass;
	private BluetoothPhoneBookClass bluetoothPhoneBookClass;
	private BluetoothPhoneClass bluetoothPhoneClass;
	/**
	 * Music dispatch codes for onNotifyBTMusicMethod, and the play-status values compared with
	 * getPlay_status.
	 */
	public final static int MSG_UPDATA_METADATA = 0x02;
	public final static int MSG_UPDATA_PLAYSTATE = 0x03;
	public final static int MUSIC_STATE_STOP = 0;
	public final static int MUSIC_STATE_PLAY = 1;
	public final static int MUSIC_STATE_PAUSE = 2;

	/**
	 * Phone dispatch codes: onBluetoothPhoneListener copies the helper's what value straight into
	 * the Message, so the helper has to use these same numbers for onNotifyBTPhoneMethod to match
	 * them.
	 */
	public final static int BLUETOOTH_MSG_DISCONNECT = 100;
	public  static  final  int  BLUETOOTH_SERVICE_READY = 0;
	public static final int BLUETOOTH_UPDATA_SCO_STATE = 1;
	public static final int MSG_UPDATA_PHONE_UI = 2;
	public static final int MSG_UPDATA_CALL_TIME = 3;


	private static final int BLUETOOTH_PHONEBOOK_CALL_NUMBER_MAX = 0x11;
	private static final int KEY_CMD_DELETE   = 0;
	private static final int KEY_CMD_SHOWNUMBER    = 1;
	private static final int KEY_CMD_SHOW_KEYWOARD = 2;
	private static final int KEY_CMD_DELETE_ALL = 3;
	/**
	 * Type selectors passed to getCursor, queryContacts and queryCallLogs.
	 */
	public final static int PHONEBOOK_CONTACT_TYPE = 0x01;
	public final static int PHONEBOOK_HISTROY_TYPE = 0x02;
	private static final String TAG = BluetoothManager.class.getSimpleName();
	private static final String AUTOHORITY = "com.autochips.bluetooth.contacts";
	private static final String TABLE_NAME = "bluetooth_contacts_table";
	/**
	 * Contact table: one row per contact with _id, display_name, remote_path and remote_addr, the
	 * device address each row belongs to, matched against getRemoteAddr.
	 */
	private static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTOHORITY + "/" + TABLE_NAME);

	private static final String DATA_AUTOHORITY = "com.autochips.bluetooth.contactsData";
	private static final String DATA_TABLE_NAME = "bluetooth_contacts_data_table";
	/**
	 * Data table: rows keyed by contacts_id, one per number, with the number in data1;
	 * getContactByNumber also reads display_name from it.
	 */
	private static final Uri DATA_CONTENT_URI = Uri.parse("content://"
			+ DATA_AUTOHORITY + "/" + DATA_TABLE_NAME);

	private static final String ID = "_id";
	private static final String DISPLAY_NAME = "display_name";
	private static final String REMOTE_PATH = "remote_path";
	private static final String REMOTE_ADDR = "remote_addr";
	/**
	 * Both selections filter the contact table by remote address, so each query sees only the
	 * current device's contacts.
	 */
	private static final String CONTACT_SELECT_LIMIT = REMOTE_ADDR + "=?";
	private static final String CONTACT_SELECT_ALL = REMOTE_ADDR + "=?";
	/*contactData Table fields columns name*/
	private static final String MIME_TYPE = "mime_type";
	private static final String DATA1 = "data1";
	private static final String DATA2 = "data2";
	private static final String CONTACTS_ID = "contacts_id";
	private static final String CONTACTDATA_SELECT = CONTACTS_ID + "=?";
	private static final String CONTACT_SELECT_BY_NUMBER = DATA1 + "=?";
	private static final String CONTACT_SELECT_BY_ID = ID + "=?";
	private static final String CALL_AUTOHORITY = "com.autochips.bluetooth.calllog";
	private static final String CALL_TABLE_NAME = "bluetooth_calllog_table";
	/**
	 * Call-log table, read newest first by getCursor and also filtered by remote address.
	 */
	private static final Uri CALL_CONTENT_URI = Uri
			.parse("content://" + CALL_AUTOHORITY + "/" + CALL_TABLE_NAME);
	private static final String CALL_PHONE_NUMBER = "phone_number";
	private static final String CALL_DISPLAY_NAME = "display_name";
	private static final String CALL_CALL_TYPE = "call_type";
	private static final String CALL_CALL_TIME = "call_time";
	private static final String CALL_REMOTE_ADDR = "remote_addr";
	private static final String CALL_SELECT_LIMIT = CALL_REMOTE_ADDR + "=?";
	private static final String CALL_SELECT_ALL = CALL_REMOTE_ADDR + "=?";
	private static final String CONTACTDATA_SEARCH = DISPLAY_NAME
			+ " LIKE ? or " + DATA1 + " LIKE ?";
	private static final String CONTACT_SELECT_ID = ID + "=?";

	/**
	 * Sync states reported by the phonebook helper and passed as arg1 of phonebook callbacks 2 and
	 * 3; finished is 4 and error is 3, not in name order.
	 */
	private static final int PHONEBOOK_STATE_START = 1;
	private static final int PHONEBOOK_STATE_STOP = 2;
	private static final int PHONEBOOK_STATE_FINSH = 4;
	private static final int PHONEBOOK_STATE_ERR = 3;


	/**
	 * Static lists shared by every instance and handed to listeners by reference. Query threads
	 * rebuild them while listeners may be iterating. Each CopyOnWriteArrayList iterator works on a
	 * snapshot, so a concurrent add or clear does not throw ConcurrentModificationException.
	 */
	private static List<BluetoothPhoneBookData> btPhoneBooks = new CopyOnWriteArrayList<BluetoothPhoneBookData>();
	private static List<BluetoothPhoneBookData> btCallLogs = new CopyOnWriteArrayList<BluetoothPhoneBookData>();

	/**
	 * Notification codes shared by onNotifyBTPhoneBookMethod and onNotifyBTCallLOGMethod; arg1
	 * carries a value only for COUNT (row count) and INDEX (row index).
	 */
	private static final int MSG_CONTACTS_CALLLOGS_NOTIFY_INDEX = 0x00;
	private static final int MSG_CONTACTS_CALLLOGS_NOTIFY_COUNT = 0x01;
	private static final int MSG_CONTACTS_CALLLOGS_NOTIFY_LIST = 0x02;
	private static final int MSG_CONTACTS_CALLLOGS_NOTIFY_START = 0x03;
	private static final int MSG_CONTACTS_CALLLOGS_NOTIFY_STOP = 0x04;
	private static final int MSG_CONTACTS_CALLLOGS_NOTIFY_ERROR = 0x05;
	private static final int MSG_CONTACTS_CALLLOGS_NOTIFY_FINISH = 0x06;

	/**
	 * Connection states compared with globaldataManager.getBTConnectState; the byte is widened to
	 * int for the comparison.
	 */
	public static byte BT_CONNECT_IS_NONE = 0x01;
	public static byte BT_CONNECT_IS_CONNECTED = 0x02;
	public static byte BT_CONNECT_IS_CLOSE = 0x00;
	private GlobaldataManager globaldataManager;

	/**
	 * Set only while queryContacts or queryCallLogs is reading. Both methods are synchronized and
	 * Java monitors are reentrant, so a flag only stops a second read started on the same thread.
	 */
	private boolean isQueryContacts;
	private boolean isQueryCallLogs;

	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that first builds the manager, and that thread needs one. Every message from
	 * GlobaldataManager, whatever its what, sends the stored connection state to the
	 * connect-status listener.
	 */
	private Handler globalHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e(TAG, "msg====msg.what==>"+msg.what+"msg.obj==="+msg.obj);
            if( btConnectStatusListener != null){
                btConnectStatusListener.onNotifyBTConnectStateChange(globaldataManager.getBTConnectState());
            }
		}
	};

	private BluetoothManager(Context conext) {
		context  = conext;
		init();
	}
	/**
	 * Creates the settings, music and phonebook helpers once and hands each its callback field;
	 * the phone helper is left for registerBTPhoneListener. The callback fields are already
	 * assigned here because field initializers run before the constructor body calls init.
	 */
	private  void init(){
		if(bluetoothSetClass == null){
			bluetoothSetClass = new BluetoothSetClass();
			bluetoothMusicClass = new BluetoothMusicClass();
			bluetoothPhoneBookClass = new BluetoothPhoneBookClass();
			bluetoothPhoneBookClass.initBluetoothPhoneBook(context, onBluetoohPhoneBookListener);
			bluetoothSetClass.intiBluetoothSet(context, onBTSettingListener);
			bluetoothMusicClass.intiBluetoothMusic(context, onBluetoothMusicListener);
		}
		// Built outside the null check, so each init call makes a new GlobaldataManager tied to
		// globalHandler and the custom data table.
		globaldataManager = new GlobaldataManager(context,globalHandler,ContentData.TAB_CUSTOME_DATA);

	}


	/**
	 * Must release,disConnect
	 */
	public void release() {
        // The phone helper is torn down only while a phone listener is set, which skips a helper
        // that unregisterBTPhoneListener already deinitialized. Call nothing on this object
        // afterwards: its helper fields become null, and methods such as play or openBluetooth
        // would throw NullPointerException.
        bluetoothSetClass.deinitBluetoothSet();
        bluetoothMusicClass.deinitBluetoothMusic();
        if( bluetoothPhoneClass != null && btPhoneCallListener != null){
            bluetoothPhoneClass.deinitBluetoothPhoneCall();
        }
        bluetoothPhoneBookClass.deinitBluetoothPhoneBook(context);
        unRegisterBTMusicListener();

		bluetoothSetClass = null ;
        bluetoothPhoneClass = null;
        bluetoothMusicClass = null;
        bluetoothPhoneBookClass = null;
		// These lists are static, so clearing them also empties any list reference a listener
		// still holds.
		btPhoneBooks.clear();
		btCallLogs.clear();
		// Dropping the singleton makes the next getBluetoothManagerInstance build a fresh manager
		// and run init again.
		blueManager = null;
    }

	/**
	 * Lazily builds the singleton from the application context. The method is not synchronized, so
	 * the first call should come from one thread, whose Looper globalHandler will use.
	 */
	public static BluetoothManager getBluetoothManagerInstance(Context context){
		if(blueManager == null){
			blueManager = new BluetoothManager(context.getApplicationContext());
		}
		return blueManager;
	}
	public  void setBTConnectStatusListener( BTConnectStatusListener btConnectStatusListener){
		this.btConnectStatusListener = btConnectStatusListener;
	}
	public void registerBTSettingListener(BTSettingListener btSettingListener){
		btSettinglisteners.add(btSettingListener);
	}
	public void unRegisterBTSettingListener(BTSettingListener btSettingListener){
		btSettinglisteners.remove(btSettingListener);
	}
	/**
	 * Calls every registered setting listener in order for one code. The lists argument is not
	 * read; the pair and unpair cases always pass btDevicePairedList or btDeviceUnpairedList.
	 * Codes without a case, such as MSG_BLUETOOTH_REFRESH, reach no listener.
	 */
	public void onNotifyBTSettingMethod(int what, List<BluetoothDeviceData> lists){
		for(BTSettingListener btSettingListener: btSettinglisteners){
			switch (what){
				case MSG_BLUETOOTH_STATE_ON:
					btSettingListener.onNotifyBTSwitchStateOn();
					break;
				case MSG_BLUETOOTH_STATE_OFF:
					btSettingListener.onNotifyBTSwitchStateOff();
					break;
				case MSG_BLUETOOTH_UPDATA_PAIR_LIST:
					btSettingListener.onNotifyOnUpdateUIPairedList(btDevicePairedList);
					break;
				case MSG_BLUETOOTH_UPDATA_UNPAIR_LIST:
					btSettingListener.onNotifyOnUpdateUIUnpairedList(btDeviceUnpairedList);
					break;
				case MSG_BLUETOOTH_SCAN_START:
					btSettingListener.onNotifyScanDeviceStart();
					break;
				case MSG_BLUETOOTH_SCAN_END:
					btSettingListener.onNotifyScanDeviceEnd();
					break;
			}
		}
	}

	/**
	 * Sends MSG_INIT_OK to the new listener at once, on the caller's thread, before any metadata
	 * arrives.
	 */
	public void registerBTMusicListener(BTMusicListener btMusicListener){
		this.btMusicListener = btMusicListener;
		Message msg = new Message();
		msg.what=MSG_INIT_OK;
		onNotifyBTMusicMethod(msg);

	}
	public void unRegisterBTMusicListener(){
		btMusicListener = null;

	}
	/**
	 * For the metadata and play-state codes, msg.obj must be a BluetoothMusicData. When no
	 * listener is set, every message is dropped.
	 */
	public void onNotifyBTMusicMethod(Message msg){
		if( btMusicListener != null){
			switch (msg.what){
				case MSG_INIT_OK:
					btMusicListener.onNotifyBTMusicInitSuccess();
					break;
				case MSG_UPDATA_METADATA:
					btMusicListener.onNotifyBTMusicID3Info((BluetoothMusicData) msg.obj);
					break;
				case MSG_UPDATA_PLAYSTATE:
					btMusicListener.onNotifyBTMusicPlayState((BluetoothMusicData) msg.obj);
					break;
			}
		}
	}
	/**
	 * The call helper is created only here. acceptCall, rejectCall, terminateCall, sendDTMFCode,
	 * switchAudioMode and the mic methods rely on this having run first. Each registration creates
	 * a new helper and releases the one that a registration before it made.
	 */
	public void registerBTPhoneListener(BTPhoneCallListener btPhoneCallListener){
		// Only a helper made by an earlier registration is torn down. After
		// unregisterBTPhoneListener the listener is null, so a helper that was already
		// deinitialized is not deinitialized twice.
		if( bluetoothPhoneClass != null && this.btPhoneCallListener != null){
			bluetoothPhoneClass.deinitBluetoothPhoneCall();
		}
		this.btPhoneCallListener = btPhoneCallListener;
		bluetoothPhoneClass =  new BluetoothPhoneClass();
		bluetoothPhoneClass.intiBluetoothPhoneCall(context, onBluetoothPhoneListener);
	}
	/**
	 * Deinitializes the helper but keeps the reference, so getRemoteAddr still asks this helper;
	 * it needs a prior registerBTPhoneListener.
	 */
	public void unregisterBTPhoneListener() {
		bluetoothPhoneClass.deinitBluetoothPhoneCall();
		btPhoneCallListener = null;
	}
	/**
	 * Runs on whatever thread the phone helper calls back on. The SCO case passes the whole
	 * Message, so the listener can read arg1 and arg2.
	 */
	private void onNotifyBTPhoneMethod(Message msg){
		if( btPhoneCallListener != null){
			switch (msg.what){
				case BLUETOOTH_SERVICE_READY:
					btPhoneCallListener.onNotifyServieReady();
					break;
				case BLUETOOTH_UPDATA_SCO_STATE:
					btPhoneCallListener.onNotifySocState(msg);
					break;
				case MSG_UPDATA_PHONE_UI:
					btPhoneCallListener.onNotifyPhoneCallUI((BluetoothPhoneBookData) msg.obj);
					break;
				case MSG_UPDATA_CALL_TIME:
					btPhoneCallListener.onNotifyPhoneCallTime();
					break;
				case BLUETOOTH_MSG_DISCONNECT:
					btPhoneCallListener.onNotifyServiceDisconnect();
					break;
			}
		}
	}

	/**
	 * Stores the listener, then either tells it a download is in progress (state START) or loads
	 * the stored contacts on a new thread. Example: state 4 with a non-empty list makes
	 * queryContacts return at once after isSyncedPhoneBooks pushes the list; an empty list
	 * triggers a full read of the provider.
	 */
	public  void  registerBTPhonebookListener(BTPhonebookListener btPhonebookListener){
		btPhonebooklister = btPhonebookListener;
		// Recreates the phonebook helper after release; the null check that follows is then always
		// true.
		if( bluetoothPhoneBookClass == null){
			bluetoothPhoneBookClass = new BluetoothPhoneBookClass();
			bluetoothPhoneBookClass.initBluetoothPhoneBook(context, onBluetoohPhoneBookListener);
		}
		if( bluetoothPhoneBookClass != null){
			int  contactsDownState =  bluetoothPhoneBookClass.getContactsDownState();
			int  calllogState =  bluetoothPhoneBookClass.getContCallhistroyState();
			Log.e(TAG, "contactsDownState==" + contactsDownState+"calllogState=="+calllogState);
			if( contactsDownState == PHONEBOOK_STATE_START){
				onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_START, 0);
			} else {
				// The read runs off the caller's thread because queryContacts makes one provider
				// query per contact; its notifications arrive on that new thread.
				new Thread(){
					@Override
					public void run() {
						super.run();
						queryContacts(PHONEBOOK_CONTACT_TYPE);
					}
				}.start();
			}
		}
	}

	public  void  unRegisterBTPhonebookListener(){
		btPhonebooklister = null;
	}

	/**
	 * Ignores every code while no listener is set. The LIST case always passes the shared static
	 * btPhoneBooks itself.
	 */
	public  void onNotifyBTPhoneBookMethod(int type, int arg1){
		if(btPhonebooklister == null){
			return;
		}
		switch (type){
			case MSG_CONTACTS_CALLLOGS_NOTIFY_COUNT:
				btPhonebooklister.onNotifyDownloadContactsCount(arg1);
				break;
			case MSG_CONTACTS_CALLLOGS_NOTIFY_ERROR:
				btPhonebooklister.onNotifyDownloadContactsError();
				break;
			case MSG_CONTACTS_CALLLOGS_NOTIFY_FINISH:
				btPhonebooklister.onNotifyDownloadContactsFinish();
				break;
			case MSG_CONTACTS_CALLLOGS_NOTIFY_INDEX:
				btPhonebooklister.onNotifyDownloadContactsIndex(arg1);
				break;
			case MSG_CONTACTS_CALLLOGS_NOTIFY_LIST:
				btPhonebooklister.onNotifyDownloadContactsList(btPhoneBooks);
				break;
			case MSG_CONTACTS_CALLLOGS_NOTIFY_START:
				btPhonebooklister.onNotifyDownloadContactsStart();
				break;
			case MSG_CONTACTS_CALLLOGS_NOTIFY_STOP:
				btPhonebooklister.onNotifyDownloadContactsStop();
				break;
		}
	}

	/**
	 * Same flow as registerBTPhonebookListener, but for call history: START only notifies, and any
	 * other state reads the call-log table on a new thread.
	 */
	public  void  registerBTCallLogListener(BTCallLogListener btCallLogListener){
		this.btCallLogListener = btCallLogListener;
		if( bluetoothPhoneBookClass == null){
			bluetoothPhoneBookClass = new BluetoothPhoneBookClass();
			bluetoothPhoneBookClass.initBluetoothPhoneBook(context, onBluetoohPhoneBookListener);
		}
		if( bluetoothPhoneBookClass != null){
			int  calllogState =  bluetoothPhoneBookClass.getContCallhistroyState();
			if( calllogState == PHONEBOOK_STATE_START){
				onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_START, 0);
			} else {
				new Thread(){
					@Override
					public void run() {
						super.run();
						queryCallLogs(PHONEBOOK_HISTROY_TYPE);
					}
				}.start();
			}
		}
	}

	public  void  unRegisterBTCallLogListener(){
		this.btCallLogListener = null;
	}

	/**
	 * Mirror of onNotifyBTPhoneBookMethod for call logs; LIST always passes the shared btCallLogs.
	 */
	public  void onNotifyBTCallLOGMethod(int type, int arg1){
		if( btCallLogListener != null){
			switch (type){
				case MSG_CONTACTS_CALLLOGS_NOTIFY_COUNT:
					btCallLogListener.onNotifyDownloadCallLogsCount(arg1);
					break;
				case MSG_CONTACTS_CALLLOGS_NOTIFY_ERROR:
					btCallLogListener.onNotifyDownloadCallLogsError();
					break;
				case MSG_CONTACTS_CALLLOGS_NOTIFY_FINISH:
					btCallLogListener.onNotifyDownloadCallLogsFinish();
					break;
				case MSG_CONTACTS_CALLLOGS_NOTIFY_INDEX:
					btCallLogListener.onNotifyDownloadCallLogsIndex(arg1);
					break;
				case MSG_CONTACTS_CALLLOGS_NOTIFY_LIST:
					btCallLogListener.onNotifyDownloadCallLogsList(btCallLogs);
					break;
				case MSG_CONTACTS_CALLLOGS_NOTIFY_START:
					btCallLogListener.onNotifyDownloadCallLogsStart();
					break;
				case MSG_CONTACTS_CALLLOGS_NOTIFY_STOP:
					btCallLogListener.onNotifyDownloadCallLogsStop();
					break;
			}
		}
	}

	/**
	 * BTMusicListener
	 */
	private BluetoothMusicClass.onListChangeListener onBluetoothMusicListener = new BluetoothMusicClass.onListChangeListener(){

		@Override
		public void onListener(int what, int arg1, int arg2) {
			// Code 0 pushes the helper's current data as both metadata and play state, sending the
			// same BluetoothMusicData object twice. Each Message is recycled right after the
			// synchronous dispatch; listeners only receive msg.obj, and recycling does not alter
			// that object.
			switch (what) {
				case 0:
					if( getBlueMusicData() != null){
						Message msg = new Message();
						msg.what = MSG_UPDATA_METADATA;
						msg.obj = getBlueMusicData();
						onNotifyBTMusicMethod(msg);
						msg.recycle();
						msg = new Message();
						msg.what = MSG_UPDATA_PLAYSTATE;
						msg.obj = getBlueMusicData();
						onNotifyBTMusicMethod(msg);
						msg.recycle();
					}
					break;
				case 101:
				{

					if (getBlueMusicData().getPlay_status() == MUSIC_STATE_PLAY) {
					} else {

					}
					break;
				}
			}
		}

		@Override
		public void onBlueMusicData(BluetoothMusicData bluetoothMusicData) {
			Log.e(TAG, "bluetoothMusicData=="+bluetoothMusicData);
			// Notify type 0 goes to the metadata callback; any other value goes to the play-state
			// callback.
			if (bluetoothMusicData.getNotifyType() == 0) {
				Message msg = new Message();
				msg.what = MSG_UPDATA_METADATA;
				msg.obj = bluetoothMusicData;
				onNotifyBTMusicMethod(msg);
			} else {
				Message msg = new Message();
				msg.what = MSG_UPDATA_PLAYSTATE;
				msg.obj = bluetoothMusicData;
				onNotifyBTMusicMethod(msg);
			}
		}
	};



	/**
	 * list change listener
	 */
	private BluetoothPhoneBookClass.onListChangeListener onBluetoohPhoneBookListener = new BluetoothPhoneBookClass.onListChangeListener(){

		@Override
		public void onPhoneBookData(BluetoothPhoneBookData bluetoothPhoneBookData) {
		}

		@Override
		public void onListener(int what, int arg1, int arg2) {
			Log.e(TAG,"what=="+what);
			// Code 2 drives the contact list and code 3 the call-log list, each with a
			// PHONEBOOK_STATE value in arg1; BLUETOOTH_MSG_DISCONNECT empties both lists, and
			// other codes only reach the log line above.
			switch (what) {
				case 2:
				{
					Log.e(TAG, "arg1==" + arg1);
					// On START the list is emptied and an empty LIST is sent, so the view clears
					// before new rows arrive.
					if( PHONEBOOK_STATE_START == arg1){
						btPhoneBooks.clear();
						onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_START, 0);
						onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
					} else if( PHONEBOOK_STATE_FINSH == arg1){
						onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_FINISH, 0);
						new Thread() {
							@Override
							public void run() {
								super.run();
								queryContacts(PHONEBOOK_CONTACT_TYPE);
							}
						}.start();
					}  else if( PHONEBOOK_STATE_STOP == arg1){
						onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_STOP, 0);
						new Thread() {
							@Override
							public void run() {
								super.run();
								queryContacts(PHONEBOOK_CONTACT_TYPE);
							}
						}.start();
					}  else if( PHONEBOOK_STATE_ERR == arg1){
						onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_ERROR, 0);
						new Thread() {
							@Override
							public void run() {
								super.run();
								queryContacts(PHONEBOOK_CONTACT_TYPE);
							}
						}.start();
					}
					break;
				}
				case 3:
				{
					Log.e(TAG, "arg1==" + arg1);
					if( PHONEBOOK_STATE_START == arg1){
						btCallLogs.clear();
						onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_START, 0);
						onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
					} else if( PHONEBOOK_STATE_FINSH == arg1){
						onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_FINISH, 0);
						new Thread(){
							@Override
							public void run() {
								super.run();
								queryCallLogs(PHONEBOOK_HISTROY_TYPE);
							}
						}.start();
					}  else if( PHONEBOOK_STATE_STOP == arg1){
						onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_STOP, 0);
						new Thread(){
							@Override
							public void run() {
								super.run();
								queryCallLogs(PHONEBOOK_HISTROY_TYPE);
							}
						}.start();
					}  else if( PHONEBOOK_STATE_ERR == arg1){
						onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_ERROR, 0);
						new Thread(){
							@Override
							public void run() {
								super.run();
								queryCallLogs(PHONEBOOK_HISTROY_TYPE);
							}
						}.start();
					}
					break;
				}
				// Disconnect empties both shared lists and pushes each empty list to its listener.
				case BluetoothManager.BLUETOOTH_MSG_DISCONNECT:
					btPhoneBooks.clear();
					onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
					btCallLogs.clear();
					onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
					break;
				case 0xff:
				{
					Log.e(TAG, "bluetoothPhoneBookClass==" + bluetoothPhoneBookClass);
					break;
				}
			}
		}
	};


	private BluetoothPhoneClass.onListChangeListener onBluetoothPhoneListener = new BluetoothPhoneClass.onListChangeListener(){
		@Override
		public void onListener(int what, int arg1, int arg2) {
			// Passes the helper's what, arg1 and arg2 through unchanged. The Message is not
			// recycled, because the SCO case hands the Message itself to the listener.
			Log.e(TAG, "onListener==" + what+"arg1"+arg1+"arg2=="+arg2);
			Message msg = new Message();
			msg.what = what;
			msg.arg2 = arg2;
			msg.arg1 = arg1;
			onNotifyBTPhoneMethod(msg);
		}

		@Override
		public void onPhoneData(BluetoothPhoneBookData bluetoothPhoneBookData) {
			// Call data is always sent as MSG_UPDATA_PHONE_UI, with the phonebook data as msg.obj.
			Log.e(TAG, "onPhoneData==" + bluetoothPhoneBookData);
			Message msg = new Message();
			msg.what = MSG_UPDATA_PHONE_UI;
			msg.obj = bluetoothPhoneBookData;
			onNotifyBTPhoneMethod(msg);
		}
	};
	/**
	 * Finds the first entry whose MAC address equals the device's, copies the new name and connect
	 * status into that existing entry, and returns its index, or -1 if none matches. Example:
	 * lists [A, B, C] and a device with B's address returns 1 and updates B in place; an unknown
	 * address returns -1 and changes nothing.
	 */
	private int updatePairUnpairList(List<BluetoothDeviceData> lists, BluetoothDeviceData blueDeviceData){
		int count = -1;
		for( int i = 0; i < lists.size(); i ++){
			if( lists.get(i).getRemote_device_macaddr().equals(blueDeviceData.getRemote_device_macaddr())){
				lists.get(i).setRemote_device_name(blueDeviceData.getRemote_device_name());
				lists.get(i).setRemote_connect_status(blueDeviceData.getRemote_connect_status());
				count = i;
				break;
			}
		}
		return count;
	}
	/**
	 * list change listener
	 */
	private BluetoothSetClass.onListChangeListener onBTSettingListener = new BluetoothSetClass.onListChangeListener(){
		@Override
		public void onListener(int what, int arg1, int arg2) {
			// Codes act as follows: 0 rereads the switch state; 1 reports the switch on and
			// requests bonded devices; 3 reports it off and sends both lists empty; 4 reports a
			// scan start and sends an empty unpaired list; 5 reports the scan end; 6 calls
			// setPairRequest(true). Other codes are ignored.
			Log.e(TAG, "onListChangeListener=="+what);
			switch(what){
				case 0:
					mIsBTOn = isBluetoothOn();
					break;
				case 1:
					onNotifyBTSettingMethod(BluetoothManager.MSG_BLUETOOTH_STATE_ON,null);
					onNotifyBTSettingMethod(BluetoothManager.MSG_BLUETOOTH_REFRESH,null);
					getBondDevice();
					break;
				case 3:
					onNotifyBTSettingMethod(BluetoothManager.MSG_BLUETOOTH_STATE_OFF,null);
					btDevicePairedList.clear();
					btDeviceUnpairedList.clear();
					onNotifyBTSettingMethod(BluetoothManager.MSG_BLUETOOTH_UPDATA_PAIR_LIST,btDevicePairedList);
					onNotifyBTSettingMethod(BluetoothManager.MSG_BLUETOOTH_UPDATA_UNPAIR_LIST,btDeviceUnpairedList);
					break;
				case 4:
					onNotifyBTSettingMethod(BluetoothManager.MSG_BLUETOOTH_SCAN_START,null);
					// Starting a scan drops earlier results, so the unpaired list holds only this
					// scan's devices and later status changes.
					btDeviceUnpairedList.clear();
					onNotifyBTSettingMethod(BluetoothManager.MSG_BLUETOOTH_UPDATA_UNPAIR_LIST,btDeviceUnpairedList);
					break;
				case 5:
					onNotifyBTSettingMethod(BluetoothManager.MSG_BLUETOOTH_SCAN_END,null);
					break;
				case 6:
					setPairRequest(true);
					break;
			}
		}

		@Override
		public void onBTDeviceChange(BluetoothDeviceData blueDeviceData) {
			// Sorts a device into the paired and unpaired lists by its connect status. Java
			// matches case labels by value, so the default block written second still only catches
			// statuses other than BONDED (0), NOBOND (1) and CONNECT (3), such as DISCONNECT (2).
			Log.e(TAG, "onBlueDeviceChange");
			int state = blueDeviceData.getRemote_connect_status();
			Log.e(TAG, "blueDeviceData = " + blueDeviceData);
			switch(state){
				case BLUETOOTH_DEVICE_STATE_CONNECT:
				{
					// A connected device is updated or appended in the paired list only; the
					// unpaired list is left as is.
					mIsConnect = true;
					int pairValue = updatePairUnpairList(btDevicePairedList, blueDeviceData);
					Log.e(TAG, "pairValue===" + pairValue);
					if (pairValue == -1) {
						btDevicePairedList.add(blueDeviceData);
					}
					onNotifyBTSettingMethod(MSG_BLUETOOTH_UPDATA_PAIR_LIST, btDevicePairedList);
					break;
				}
				default:
				{
					// For a disconnected device the same incoming object may be appended to both
					// lists, so a later in-place update through one list also shows in the other.
					mIsConnect = false;
					//keep the device in the paired list
					int pairValue = updatePairUnpairList(btDevicePairedList, blueDeviceData);
					if (pairValue == -1) {
						btDevicePairedList.add(blueDeviceData);
					}
					onNotifyBTSettingMethod(MSG_BLUETOOTH_UPDATA_PAIR_LIST, btDevicePairedList);
					//also add it to the unpaired list
					int unPairValue = updatePairUnpairList(btDeviceUnpairedList, blueDeviceData);
					if (unPairValue == -1) {
						btDeviceUnpairedList.add(blueDeviceData);
					}
					onNotifyBTSettingMethod(MSG_BLUETOOTH_UPDATA_UNPAIR_LIST, btDeviceUnpairedList);
					Log.e(TAG, "unPairValue===" + unPairValue + "pairValue==" + pairValue);
					break;
				}
				case BLUETOOTH_DEVICE_BONDED:
				{
					//add to pairs
					int pairValue = updatePairUnpairList(btDevicePairedList, blueDeviceData);
					if (pairValue == -1) {
						btDevicePairedList.add(blueDeviceData);
					}
					onNotifyBTSettingMethod(MSG_BLUETOOTH_UPDATA_PAIR_LIST, btDevicePairedList);
					//remove from unpaired
					int unPairValue = updatePairUnpairList(btDeviceUnpairedList, blueDeviceData);
					// Removal by index happens only when a match was found; the -1 check keeps
					// remove from throwing IndexOutOfBoundsException.
					if (unPairValue != -1) {
						btDeviceUnpairedList.remove(unPairValue);
						onNotifyBTSettingMethod(MSG_BLUETOOTH_UPDATA_UNPAIR_LIST, btDeviceUnpairedList);
					}
					Log.e(TAG, "unPairValue===" + unPairValue + "pairValue==" + pairValue);
					break;
				}
				case BLUETOOTH_DEVICE_NOBOND:
				{
					//delete pair
					int pairValue = updatePairUnpairList(btDevicePairedList, blueDeviceData);
					if (pairValue != -1) {
						btDevicePairedList.remove(pairValue);
						onNotifyBTSettingMethod(MSG_BLUETOOTH_UPDATA_PAIR_LIST, btDevicePairedList);
					}
					//add unpair
					int unPairValue = updatePairUnpairList(btDeviceUnpairedList, blueDeviceData);
					Log.e(TAG, "unPairValue===" + unPairValue + "pairValue==" + pairValue);
					if (unPairValue == -1) {
						btDeviceUnpairedList.add(blueDeviceData);
					}
					onNotifyBTSettingMethod(MSG_BLUETOOTH_UPDATA_UNPAIR_LIST, btDeviceUnpairedList);
					break;
				}
			}
		}
	};


	/**
	 * @Title: openBluetooth
	 * @Description: open bluetooth
	 * @return void
	 */
	public void openBluetooth() {
		Log.e(TAG, "openBluetooth start");
		bluetoothSetClass.openBluetooth();
	}

	/**
	 * @Title: closeBluetooth
	 * @Description: close bluetooth
	 * @return void
	 */
	public void closeBluetooth() {
		Log.e(TAG, "closeBluetooth start");
		bluetoothSetClass.closeBluetooth();
	}

	/**
	 * @Title: isBluetoothOn
	 * @Description: check whether bluetooth is opened
	 * @return boolean
	 */
	private boolean isBluetoothOn(){
		Log.e(TAG, "isBluetoothOn start=="+bluetoothSetClass.isBluetoothOn());
		return bluetoothSetClass.isBluetoothOn();
	}

	/**
	 * @Title: startSearch
	 * @Description: search other bluetooth devices
	 * @return void
	 */
	public void startSearch() {
		Log.e(TAG, "startSearch start");
		bluetoothSetClass.startSearch();
	}

	/**
	 * @Title: stopSearch
	 * @Description: stop searching
	 * @return void
	 */
	public void stopSearch() {
		Log.e(TAG, "stopSearch start");
		bluetoothSetClass.stopSearch();
	}

	/**
	 * @Title: connectDevice
	 * @Description: connect devices
	 * @param address
	 * @return void
	 */
	public void connectDevice(String address) {
		Log.e(TAG, "connectDevice start");
		bluetoothSetClass.connectDevice(address);
	}

	/**
	 * @Title: disConnectDevice
	 * @Description: disconnect devices
	 * @return void
	 */
	public void disConnectDevice(String address) {
		Log.e(TAG, "disConnectDevice start");
		bluetoothSetClass.disConnectDevice(address);
	}

	/**
	 * @Title: removeDevice
	 * @Description: unpaired  connect devices
	 * @return void
	 */
	public void removeDevice(String address) {
		Log.e(TAG, "removeDevice start");
		bluetoothSetClass.removeDevice(address);
	}

	/**
	 * @Title: getBondDevice
	 * @Description: requests the bonded devices on a background thread
	 * @return void
	 */
	public void getBondDevice() {
		Log.e(TAG, "getBondDevice start");
		// Returns at once; each call starts its own thread for the helper's fetch, so repeated
		// calls run fetches in parallel.
		new Thread(){
			@Override
			public void run() {
				super.run();
				bluetoothSetClass.getBondDevice();
			}
		}.start();
	}

	/**
	 * @Title: Request pair devices
	 * @Description: setPairRequest
	 * @param flag
	 */
	public void setPairRequest(boolean flag) {
		Log.e(TAG, "setPairRequest start");
		bluetoothSetClass.setPairRequest(flag);
	}

	/**
	 * @Title: setAutoConnect
	 * @Description: setAutoConnect
	 * @param flag
	 */
	public void setAutoConnect(boolean flag) {
		Log.e(TAG, "setAutoConnect start");
		bluetoothSetClass.setAutoConnect(flag);
	}

	/**
	 * @Title: getAutoConnect
	 * @Description: getAutoConnect
	 */
	public boolean getAutoConnect() {
		Log.e(TAG, "getAutoConnect start");
		return bluetoothSetClass.getAutoConnect();
	}

	public  boolean isBTOn(){
		// Asks the helper each time rather than trusting the cached flag, and refreshes the cache
		// as a side effect.
		mIsBTOn = isBluetoothOn();
		return  mIsBTOn;
	}
	public  boolean isConnect(){
		// Reads the stored connection state, not a helper: only BT_CONNECT_IS_CONNECTED (2)
		// counts, and NONE (1), CLOSE (0) or any other value give false.
		int state = globaldataManager.getBTConnectState();
		Log.e(TAG, "isConnect=="+state);
		if( state == BT_CONNECT_IS_CONNECTED){
			return true;
		}else {
			return false;
		}
	}

	public  String  getHistoryConnectDeviceAddress(){
		// The history address, the name and the discovery flag below live in the shared global
		// data store, not in the helpers.
		return globaldataManager.getBTHisConnectDev();
	}

	public String getBTName(){
		return globaldataManager.getBTName();
	}

	public void setBTName(String name){
		globaldataManager.setBTName(name);
	}

	public  void play(){
		bluetoothMusicClass.play();
	}
	public  void pause(){
		bluetoothMusicClass.pause();
	}
	public  void next(){
		bluetoothMusicClass.next();
	}
	public  void prev(){
		bluetoothMusicClass.prev();
	}
	public void setPlayerState(boolean flag) {
		bluetoothMusicClass.setPlayerState(flag);
	}
	public BluetoothMusicData  getBlueMusicData(){
		return bluetoothMusicClass.getBlueMusicData();
	}

	public  void  acceptCall(){
		bluetoothPhoneClass.acceptCall();
	}
	public  void  rejectCall(){
		bluetoothPhoneClass.rejectCall();
	}
	public  void  terminateCall(){
		bluetoothPhoneClass.terminateCall();
	}
	/**
	 * @param dtmfCode
	 * 				0~9: set ‘0~9’  DTMF Code value in call
					10: set ‘*’ DTMF Code value in call
					11: set ‘#’ DTMF Code value in call
	 * @return void
	 */
	public void sendDTMFCode(byte dtmfCode) {
		bluetoothPhoneClass.sendDTMFCode(dtmfCode);
	}
	/**
	 * @Title: switchAudioMode
	 * @Description: if 	true:switch call voice to AG,if false:switch call voice back to Phone
	 * @param towardsAG
	 * @return void
	 */
	public   void switchAudioMode(boolean towardsAG) {
		bluetoothPhoneClass.switchAudioMode(towardsAG);
	}
	/**
	 * @Title: isMicMute
	 * @Description: check whether use is mute
	 * @return boolean
	 */
	public  boolean isMicMute(){
		return bluetoothPhoneClass.isMicMute();
	}
	/**
	 * @Title: muteMic
	 * @Description: mute mic
	 * @return void
	 */
	public  void muteMic(boolean mute){
		bluetoothPhoneClass.muteMic(mute);
	}


	public String getRemoteAddr(){
		String addr = null;
		// Prefers the phone helper's address and falls back to the phonebook helper's; null when
		// neither exists, as after release. Every provider query in this class filters by this
		// value.
		if( bluetoothPhoneClass != null){
			addr = bluetoothPhoneClass.getRemoteAddr();
		} else if( bluetoothPhoneBookClass != null){
			addr = bluetoothPhoneBookClass.getRemoteAddr();
		}
		return addr;
	}
	/**
	 * @Title: getConnectDeviceName
	 * @Description: name of the connected device, empty if unknown
	 * @return String
	 */
	public  String getConnectDeviceName(){
		String name = "";
		if( bluetoothPhoneBookClass != null){
			name = bluetoothPhoneBookClass.getConnectDeviceName();
		}
		return name;
	}


	public void downloadContacts(){
		// Stopping first clears both shared lists and notifies both listeners, so they show empty
		// lists before the new download starts.
		stopDownloadContacts();
		bluetoothPhoneBookClass.downloadContacts();
	}
	public void stopDownloadContacts(){
		bluetoothPhoneBookClass.stopDownloadContacts();
		// Both lists are cleared even though only the contact download is stopped.
		btCallLogs.clear();
		btPhoneBooks.clear();
		onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
		onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
	}
	public  void hfpCall(String number){
		Log.e(TAG, "hfpCall==" + number);
		bluetoothPhoneBookClass.hfpCall(number);
	}
	public  int getContactsDownState(){
		// Returns -1 without a phonebook helper. That value matches no PHONEBOOK_STATE, so
		// isSyncedPhoneBooks then returns false and registration takes the read path.
		int  state = -1;
		if( bluetoothPhoneBookClass != null){
			state = bluetoothPhoneBookClass.getContactsDownState();
		}
		return  state;
	}

	public  int  getContCallhistroyState(){
		int  state = -1;
		if( bluetoothPhoneBookClass != null){
			state = bluetoothPhoneBookClass.getContCallhistroyState();
		}
		return state;
	}

	public int getContactsDownNumber() {
		// Unlike the state getters above, these and the auto-accept methods need a live phonebook
		// helper.
		return bluetoothPhoneBookClass.getContactsDownNumber();
	}

	public int getCallhistroyNumber() {
		return bluetoothPhoneBookClass.getCallhistroyNumber();
	}
	public void setAutoAcept(boolean flag){
		bluetoothPhoneBookClass.setAutoAcept(flag);
	}
	public boolean getAutoAcept(){
		return bluetoothPhoneBookClass.getAutoAcept();
	}
	private Cursor getCursor(int type) {
		// Returns null when the device address is unknown or empty, or when type is neither
		// PHONEBOOK_CONTACT_TYPE nor PHONEBOOK_HISTROY_TYPE. Contacts come unsorted; call logs
		// come newest first by call_time. The caller closes the returned cursor.
		Cursor cursor = null;
		String remoteAddr = getRemoteAddr();
		if(remoteAddr == null){
			return  cursor;
		} else if( remoteAddr.isEmpty() ){
			return  cursor;
		}
		ContentResolver resolver = context.getContentResolver();
		switch (type) {
			case PHONEBOOK_CONTACT_TYPE:
				cursor = resolver.query(CONTENT_URI, new String[] { ID,
								DISPLAY_NAME, REMOTE_PATH }, REMOTE_ADDR + "=?", new String[] { remoteAddr }, null);
				break;
			case PHONEBOOK_HISTROY_TYPE:
				cursor = resolver.query(CALL_CONTENT_URI, new String[] {
								CALL_PHONE_NUMBER, CALL_DISPLAY_NAME, CALL_CALL_TYPE,
								CALL_CALL_TIME }, CALL_REMOTE_ADDR + "=?", new String[] { remoteAddr },
						CALL_CALL_TIME + " DESC");
				break;
		}
		return cursor;
	}

	public synchronized List<BluetoothPhoneBookData> queryContacts(int type) {
		// Registration, the finish, stop and error callbacks each start their own thread, and
		// their reads run one after another. A call made from a listener during a read returns the
		// shared list as it stands. A call made after a finished sync does the same, and
		// isSyncedPhoneBooks also pushes a LIST notification as a side effect.
		if( isQueryContacts || isSyncedPhoneBooks()){
			return  btPhoneBooks;
		}
		isQueryContacts = true;
		Log.e(TAG, "queryContacts==");
		Cursor cursor = getCursor(type);
		// With no cursor, a LIST notification still goes out, so the listener redraws with
		// whatever btPhoneBooks holds. The flag is reset so a later call can read.
		if(cursor == null){
			onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
			isQueryContacts = false;
			return  btPhoneBooks;
		}
		Log.e(TAG, "queryContacts cursor.getCount()==" + cursor.getCount());
		// COUNT carries the number of contact rows, not of phone numbers, and is sent before the
		// list is cleared.
		onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_COUNT, cursor.getCount());
		// The shared static list is emptied and filled again with the store's rows. Each phone
		// number becomes its own entry, so a contact with three numbers gives three entries with
		// the same display name.
		btPhoneBooks.clear();
		// For each contact row, a second query fetches its data rows, and the listener gets INDEX
		// before and LIST after each contact. Example: two contacts, the first with two numbers
		// and the second with one, give COUNT 2, INDEX 0, LIST with 2 entries, INDEX 1, LIST with
		// 3 entries.
		if (cursor != null && cursor.moveToFirst()) {
			ContentResolver resolver = context.getContentResolver();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_INDEX, i);
				int contactID = cursor.getInt(cursor.getColumnIndex(ID));
				Log.e(TAG, "contactID==" + contactID);
				Cursor dataCursor = resolver.query(DATA_CONTENT_URI,
				new String[] { MIME_TYPE, DATA1, DATA2 },
				CONTACTDATA_SELECT, new String[] { String
								.valueOf(contactID) }, null);
				while (dataCursor.moveToNext()) {
					BluetoothPhoneBookData bluetoothPhoneBookData = new BluetoothPhoneBookData();
					bluetoothPhoneBookData.setPhoneNumber(dataCursor
							.getString(dataCursor.getColumnIndex(DATA1)));
					bluetoothPhoneBookData.setPhoneName(cursor.getString( cursor
							.getColumnIndex(DISPLAY_NAME)));
					btPhoneBooks.add(bluetoothPhoneBookData);

				}
				onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
				dataCursor.close();
			}
		}
		cursor.close();
		Log.e(TAG, "btPhoneBooks==" + btPhoneBooks.size());

		isQueryContacts = false;
		return btPhoneBooks;
	}
	/**
	 * Resolves a number to a name only when that contact belongs to the current device. It takes
	 * the first data row whose data1 equals the number exactly, reads its contacts_id, then the
	 * owning contact's remote_addr; a mismatch blanks the name. With no address it returns that
	 * address itself, null or empty.
	 */
	public String getContactByNumber(String number) throws Exception {
		String contactName = "";
		int contactID = -1;
		String remoteAddr = "";
		String recordAddr = "";
		remoteAddr = getRemoteAddr();
		if(remoteAddr == null){
			return  remoteAddr;
		} else if( remoteAddr.isEmpty() ){
			return  remoteAddr;
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(DATA_CONTENT_URI, new String[] {
						CONTACTS_ID, DISPLAY_NAME }, CONTACT_SELECT_BY_NUMBER,
				new String[] { number }, null);
		// When several contacts share a number, only the first returned row is used.
		if (cursor.moveToNext()) {
			contactName = cursor.getString(cursor
					.getColumnIndex(DISPLAY_NAME));
			contactID = cursor.getInt(cursor
					.getColumnIndex(CONTACTS_ID));
		}
		cursor.close();
		// Example: no matching number leaves the id at -1, this query finds no row, recordAddr
		// stays empty and differs from the non-empty address, and the result is an empty string.
		cursor = resolver.query(CONTENT_URI, new String[] { REMOTE_ADDR },
				CONTACT_SELECT_BY_ID, new String[] { String
						.valueOf(contactID) }, null);
		if (cursor.moveToNext()) {
			recordAddr = cursor.getString(cursor
					.getColumnIndex(REMOTE_ADDR));
		}
		cursor.close();
		if (!recordAddr.equals(remoteAddr)) {
			contactName = "";
		}
		return contactName;
	}
	public synchronized List<BluetoothPhoneBookData> queryCallLogs(int type) {
		// Reads the call history newest first and rebuilds btCallLogs, filling blank names from
		// the contact tables through getContactByNumber.
		if( isQueryCallLogs || isSyncedCallLogs()){
			return  btCallLogs;
		}
		isQueryCallLogs = true;
		Log.e(TAG, "queryCallLogs==");
		Cursor cursor = getCursor(type);
		String number = null;
		String typeString = null;
		String name = null;
		// btCallLogs is cleared only when the table has at least one row; with no rows or no
		// cursor the old list is kept and no COUNT or LIST is sent.
		if (cursor != null && cursor.moveToFirst()) {
			btCallLogs.clear();
			onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_COUNT, cursor.getCount());
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_INDEX, i);
				number = cursor.getString(cursor
						.getColumnIndex(CALL_PHONE_NUMBER));
				typeString = cursor.getString(cursor
						.getColumnIndex(CALL_CALL_TYPE));
				name = cursor.getString(cursor
						.getColumnIndex(CALL_DISPLAY_NAME));
				// It needs to find contacts from PHB by dialed number, if no name in the call history database,
				// the list shows PHB contact name.
				if(name.equals("")) {
					try {
						// Any failed lookup falls back to an empty name, so one row does not end
						// the whole read.
						name = getContactByNumber(number);
					} catch (Exception e) {
						name = "";
						e.printStackTrace();
					}
				}
				BluetoothPhoneBookData bluetoothPhoneBookData = new BluetoothPhoneBookData();
				Log.e(TAG, "typeString=====>"+typeString);
				bluetoothPhoneBookData.setPhoneBookCallType(typeString);
				bluetoothPhoneBookData.setPhoneNumber(number);
				bluetoothPhoneBookData.setPhoneName(name);
				btCallLogs.add(bluetoothPhoneBookData);

			}
			// Unlike queryContacts, LIST is sent once after the last row rather than after each
			// row.
			onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
		}
		if (cursor != null) {
			cursor.close();
		}
		isQueryCallLogs = false;
		return btCallLogs;
	}
	/**
	 * Appends to the shared list and pushes it at once. The next queryCallLogs reload that finds
	 * rows replaces the whole list, so this entry survives only if the store also holds it.
	 */
	public  void  addCallLogList( BluetoothPhoneBookData bluetoothPhoneBookData ){
		btCallLogs.add(bluetoothPhoneBookData);
		onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
	}
	/**
	 * @Title: queryContactsByNumber
	 * @Description: contacts of the connected device whose number contains the given digits
	 * @param number
	 * @return List<BluetoothPhoneBookData>
	 */
	public List<BluetoothPhoneBookData> queryContactsByNumber(String number) {
		// A local list that shadows the static btPhoneBooks, so the shared contact list is left
		// untouched; the listener receives this partial result after each match.
		List<BluetoothPhoneBookData> btPhoneBooks = new ArrayList<BluetoothPhoneBookData>();
		Log.e(TAG, "queryContacts==");
		Cursor cursor = null;
		String remoteAddr = getRemoteAddr();
		if( remoteAddr == null || remoteAddr.isEmpty() ){
			onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
			return  btPhoneBooks;
		}
		ContentResolver resolver = context.getContentResolver();
		cursor = resolver.query(CONTENT_URI, new String[] { ID,
						DISPLAY_NAME, REMOTE_PATH }, CONTACT_SELECT_LIMIT, new String[]{remoteAddr}, null);
		if(cursor == null){
			onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
			return  btPhoneBooks;
		}
		Log.e(TAG, "queryContacts cursor.getCount()==" + cursor.getCount());
		if (cursor != null && cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				int contactID = cursor.getInt(cursor.getColumnIndex(ID));
				 // Matches numbers that contain the input anywhere: "123" finds 0123456 and
				 // 5551234 alike. Characters such as % or _ in the input act as LIKE wildcards.
				 Cursor dataCursor = resolver.query(DATA_CONTENT_URI,
				         new String[] { MIME_TYPE, DATA1, DATA2 },
				         CONTACTS_ID + "=? and " + DATA1 + " LIKE ?",
				         new String[] { String.valueOf(contactID), "%" + number + "%" }, null);
				while (dataCursor.moveToNext()) {
					BluetoothPhoneBookData bluetoothPhoneBookData = new BluetoothPhoneBookData();
					bluetoothPhoneBookData.setPhoneNumber(dataCursor.getString(dataCursor.getColumnIndex(DATA1)));
					bluetoothPhoneBookData.setPhoneName(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
					btPhoneBooks.add(bluetoothPhoneBookData);
					// Matches go straight to the listener rather than through
					// onNotifyBTPhoneBookMethod, and no LIST follows the loop, so a search with no
					// match sends nothing.
					if( btPhonebooklister != null){
						btPhonebooklister.onNotifyDownloadContactsList(btPhoneBooks);
					}

				}
				dataCursor.close();
				 
			}
		}
		cursor.close();
		Log.e(TAG, "btPhoneBooks==" + btPhoneBooks.size());
		return btPhoneBooks;
	}


	/**
	 * Walks every number of every contact on the current device and keeps those whose lowercased
	 * pinyin display name contains the lowercased pinyin of the input. Each number of a matching
	 * contact becomes its own entry.
	 */
	public List<BluetoothPhoneBookData> queryContactsByName(String name) {
		List<BluetoothPhoneBookData> btPhoneBooks = new ArrayList<BluetoothPhoneBookData>();
		Log.e(TAG, "queryContacts==");
		Cursor cursor = null;
		String remoteAddr = getRemoteAddr();
		if( remoteAddr == null || remoteAddr.isEmpty() ){
			onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
			return  btPhoneBooks;
		}
		ContentResolver resolver = context.getContentResolver();
		cursor = resolver.query(CONTENT_URI, new String[] { ID,
						DISPLAY_NAME, REMOTE_PATH }, CONTACT_SELECT_LIMIT, new String[]{remoteAddr}, null);
		if(cursor == null){
			onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
			return  btPhoneBooks;
		}
		Log.e(TAG, "queryContacts cursor.getCount()==" + cursor.getCount());
		if (cursor != null && cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				int contactID = cursor.getInt(cursor.getColumnIndex(ID));
				Cursor dataCursor = resolver.query(DATA_CONTENT_URI,
						new String[] { MIME_TYPE, DATA1, DATA2 },
						CONTACTDATA_SELECT, new String[] { String
								.valueOf(contactID) }, null);
				while (dataCursor.moveToNext()) {
					String phoneName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
					BluetoothPhoneBookData bluetoothPhoneBookData = new BluetoothPhoneBookData();
					bluetoothPhoneBookData.setPhoneNumber(dataCursor.getString(dataCursor.getColumnIndex(DATA1)));
					bluetoothPhoneBookData.setPhoneName(phoneName);
					String pinyin=PinyinUtil.getPinyin(phoneName).toLowerCase();
					Log.e(TAG, "pinyin="+pinyin);
					// The input's pinyin is recomputed for every data row, though it is the same
					// each time.
					String inPinyin = PinyinUtil.getPinyin(name).toLowerCase();
					Log.e(TAG, "inPinyin="+inPinyin);
					// Entries are kept only while a phonebook listener is registered, so with none
					// the returned list stays empty; each match pushes the growing local list.
					if( btPhonebooklister != null &&  pinyin.contains(inPinyin)){
						btPhoneBooks.add(bluetoothPhoneBookData);
						btPhonebooklister.onNotifyDownloadContactsList(btPhoneBooks);
					}

				}
				dataCursor.close();

			}
		}
		cursor.close();
		Log.e(TAG, "btPhoneBooks==" + btPhoneBooks.size());
		return btPhoneBooks;
	}

	/**
	 * True only when the shared contact list is non-empty and the helper reports state 4. Example:
	 * state 4 with 0 entries gives false, so queryContacts rereads; state 4 with 12 entries gives
	 * true and sends LIST.
	 */
	public boolean isSyncedPhoneBooks(){
		boolean state = false;
		int phoneBookState = getContactsDownState();
		Log.e(TAG, "phoneBookState==" + phoneBookState);
		if( btPhoneBooks.size() > 0 && phoneBookState == PHONEBOOK_STATE_FINSH ){
			state = true;
			onNotifyBTPhoneBookMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
		}
		Log.e(TAG, "isSyncedPhoneBooks==" + state);
		return  state;
	}

	/**
	 * Same test for call logs, using getContCallhistroyState and btCallLogs.
	 */
	public boolean isSyncedCallLogs(){
		boolean state = false;
		int callLogsState = getContCallhistroyState();
		Log.e(TAG, "callLogsState==" + callLogsState);
		if( btCallLogs.size() > 0 && callLogsState == PHONEBOOK_STATE_FINSH ){
			state = true;
			onNotifyBTCallLOGMethod(MSG_CONTACTS_CALLLOGS_NOTIFY_LIST, 0);
		}
		Log.e(TAG, "isSyncedCallLogs==" + state);
		return  state;
	}

	/**
	 * These only read and write the stored discovery flag; starting or stopping a scan is done by
	 * startSearch and stopSearch.
	 */
	public  boolean getBTIsDisCovering(){
		return globaldataManager.getBTIsDiscoverying();
	}
	public  void setBTIsDisCovering(boolean b){
		globaldataManager.setBTIsDiscoverying(b);
	}

}

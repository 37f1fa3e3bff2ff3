/*
 * Turns remote vehicle and system state callbacks into calls on overridable hooks, run on the
 * thread that built the object. Each stub method posts a Handler message whose code is a JSMSG
 * nativeInt and whose object is the boxed int state. The Handler callback maps that code back to a
 * JSMSG and converts the int into a boolean, an enum or a StorageState. It then calls the matching
 * On hook. The hooks do nothing here, so a subclass overrides the ones it needs and hands
 * asBinder() to the remote side.
 */
package com.eltenix.state;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.eltenix.common.LogUtils;

public class JacState {
	
	/**
	 * Each constant below increments this counter as it is created, in declaration order, so
	 * nativeInt matches the ordinal: STATE_BRAKE is 0 and STATE_STORAGE is 10.
	 */
	private static int STATE_POS = 0;
	public enum JSMSG {

		STATE_BRAKE(STATE_POS++),	//刹车
		STATE_BACKCAR(STATE_POS++), //倒车
		STATE_DISPLAY(STATE_POS++), //屏幕
		STATE_MUTE(STATE_POS++),	//静音
		STATE_BT(STATE_POS++),		//蓝牙
		STATE_PHONE(STATE_POS++),	//电话话
		STATE_LAMP(STATE_POS++),	//车灯
		STATE_POWER(STATE_POS++),	//电源状态
		STATE_GIS(STATE_POS++),		//GIS信号
		STATE_GPSVISABLE(STATE_POS++),
        STATE_STORAGE(STATE_POS++);
		
        @SuppressWarnings("unused")
		public int nativeInt;

		/**
		 * nativeToType indexes this array by nativeInt, so a new constant must be added here at
		 * the same position as in the declaration.
		 */
		private final static JSMSG[] sTypes = { STATE_BRAKE,
			STATE_BACKCAR, STATE_DISPLAY, STATE_MUTE,
			STATE_BT, STATE_PHONE, STATE_LAMP, STATE_POWER, STATE_GIS, STATE_GPSVISABLE, STATE_STORAGE};

		/**
		 * A value outside 0..10 throws ArrayIndexOutOfBoundsException, which handleMessage
		 * catches.
		 */
		public static JSMSG nativeToType(int nativeInt) {
			return sTypes[nativeInt];
		}

		private JSMSG(int ni) {
			nativeInt = ni;
		}
	};

	/**
	 * Built with no Looper argument, so it uses the Looper of the constructing thread, and that
	 * thread must have one. All hooks run there, one message at a time, in posting order.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				JSMSG type = JSMSG.nativeToType(msg.what);
				LogUtils.LOGD("JacState:", "update: " + type + " state:" + msg.obj);
				switch (type) {
				case STATE_BRAKE:
					// Any nonzero state means on, so 2 gives true and 0 gives false.
					OnBrake((Integer) msg.obj != 0);
					break;

				case STATE_BACKCAR:
					OnBackCar((Integer) msg.obj != 0);
					break;

				case STATE_DISPLAY:
					OnDisplay((Integer) msg.obj != 0);
					break;

				case STATE_MUTE:
					OnMute((Integer) msg.obj != 0);
					break;

				case STATE_BT:
					OnBT(eBTState.nativeToType((Integer) msg.obj));
					break;

				case STATE_PHONE:
					eCallState callState = eCallState.nativeToType((Integer) msg.obj);
					// OnPhone is true for every call state except Idle (8) and Terminated (7). For
					// example, 4 (Incoming) calls OnPhone(true) and then OnCall(eCall_Incoming).
					OnPhone(callState != eCallState.eCall_Idle && callState != eCallState.eCall_Terminated);
					OnCall(callState);
					break;

				case STATE_LAMP:
					OnLamp((Integer) msg.obj != 0);
					break;
					
				case STATE_POWER:
					OnPower(ePowerState.nativeToType((Integer) msg.obj));
					break;
					
				case STATE_GIS:
					OnGis((Integer) msg.obj != 0);
					break;
				case STATE_GPSVISABLE:
					OnGpsVisable((Integer) msg.obj != 0);
					break;
                case STATE_STORAGE:
                    OnStorage(new StorageState((Integer)msg.obj));
                    break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// in a plain Handler.
			return false;
		}
	});

	/**
	 * These methods run on binder threads and only post messages, which moves the work onto the
	 * Handler's thread. obtainMessage boxes each int into an Integer, which the callback then
	 * unboxes.
	 */
	private Binder jacState = new IJacState.Stub() {
		@Override
		public void OnBrake(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_BRAKE.nativeInt, state));
		}

		@Override
		public void OnBackCar(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_BACKCAR.nativeInt, state));
		}

		@Override
		public void OnDisplay(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_DISPLAY.nativeInt, state));
		}

		@Override
		public void OnMute(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_MUTE.nativeInt, state));
		}

		// The remote name OnBtConnect feeds the STATE_BT message, which reaches the OnBT hook.
		@Override
		public void OnBtConnect(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_BT.nativeInt, state));
		}

		@Override
		public void OnPhone(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_PHONE.nativeInt, state));
		}

		@Override
		public void OnLamp(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_LAMP.nativeInt, state));
		}

		@Override
		public void OnPower(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_POWER.nativeInt, state));
		}

		@Override
		public void OnGis(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_GIS.nativeInt, state));
		}
		@Override
		public void OnGpsVisable(int state) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(JSMSG.STATE_GPSVISABLE.nativeInt, state));
		}
        @Override
        public void OnStorage(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_STORAGE.nativeInt, state));
        }
	};

	/**
	 * Empty hooks are called from handleMessage, and a subclass overrides them to react.
	 */
	public void OnBrake(boolean bState) {
	}

	public void OnBackCar(boolean bState) {
	}

	public void OnDisplay(boolean bState) {
	}

	public void OnMute(boolean bState) {
	}

	public void OnBT(eBTState eState) {
	}

	public void OnCall(eCallState eState){}

	public void OnPhone(boolean bState) {
	}

	public void OnLamp(boolean bState) {
	}
	
	public void OnPower(ePowerState eState) {
	}
	public void OnGis(boolean bState) {
	}
	public void OnGpsVisable(boolean bState) {
	}
    public void OnStorage(StorageState state){

    }

	/**
	 * Returns the stub, which the remote side needs in order to deliver updates.
	 */
	public IBinder asBinder(){
		return jacState;
	}

	public enum eBTState{
		eBT_Close(0),
		eBT_Open(1),
		eBT_Connect(2);
		
		
        @SuppressWarnings("unused")
		public int nativeInt;
        
        /**
         * The array order matches the explicit values 0..2, so nativeToType(v).nativeInt == v.
         */
        private final static eBTState[] sTypes = { 
			eBT_Close, eBT_Open, 
			eBT_Connect
		};
		
		public static eBTState nativeToType(int nativeInt){
			return sTypes[nativeInt];
		}
		
		private eBTState(int ni){
			nativeInt = ni;
		}
	}

	public enum eCallState{
		eCall_Active(0),
		eCall_Held(1),
		eCall_Dialing(2),
		eCall_Alerting(3),
		eCall_Incoming(4),
		eCall_Waiting(5),
		eCall_HeldByResponseAndHold(6),
		eCall_Terminated(7),
		eCall_Idle(8);

		
        @SuppressWarnings("unused")
		public int nativeInt;
        
        /**
         * The index equals the declared value, so for example 7 maps to eCall_Terminated. Any new
         * state must keep that order.
         */
        private final static eCallState[] sTypes = {
			eCall_Active, eCall_Held, 
			eCall_Dialing, eCall_Alerting, eCall_Incoming, eCall_Waiting,eCall_HeldByResponseAndHold,eCall_Terminated,eCall_Idle
		};
        
        public static eCallState nativeToType(int nativeInt){
        	return sTypes[nativeInt];
		}
        
        private eCallState(int ni){
			nativeInt = ni;
		}
	}
	
	/**
     * 系统的休眠状态
	 */
	public enum ePowerState{
		
		//此处显示赋值，不要将值打乱
		ePowerOn(0),
		ePowerSleep(1),
		ePowerOff(2);
			
		public int nativeInt;

		/**
		 * The array order must follow the explicit values 0, 1 and 2 given above.
		 */
		private final static ePowerState[] sTypes = { ePowerOn,
			ePowerSleep, ePowerOff
		};
		
		public static ePowerState nativeToType(int nativeInt){
			return sTypes[nativeInt];
		}
			
		private ePowerState(int ni){
			nativeInt = ni;
		}
	}

	/**
	 * Holds one bit per storage source in a single int mask. The constructor takes the raw value
	 * sent by STATE_STORAGE.
	 */
	public static class StorageState{
        public static final int EXTERNAL = 0x01;
        public static final int SDCARD1 = 0x02;
        public static final int SDCARD2 = 0x04;
        public static final int UDISK1 = 0x08;
        public static final int UDISK2 = 0x10;
        public static final int UDISK3 = 0x20;
        public static final int UDISK4 = 0x40;
        public static final int UDISK5 = 0x80;

        /**
         * UDISK covers bits 0x08 to 0x80, which is 0xF8, and SDCARD covers 0x02 and 0x04, which is
         * 0x06.
         */
        private static final int UDISK = UDISK1 | UDISK2 | UDISK3 | UDISK4 | UDISK5;
        private static final int SDCARD = SDCARD1 | SDCARD2;

        private int iStorageState = 0;
        public StorageState(){
            iStorageState=0;
        }

        public StorageState(int initState){
            iStorageState = initState;
        }

        public boolean isUsbMounted(){
            // True if any USB bit is set. For example, a state of 0x09 gives 0x08 here, so the
            // result is true.
            return (iStorageState&UDISK)>0;
        }
        public boolean isSdMounted(){
            return (iStorageState&SDCARD)>0;
        }
        /**
         * True if any bit of the given mask is set, so passing several flags ORed together tests
         * for at least one.
         */
        public boolean isStorageMount(int storage){
            return (iStorageState&storage)>0;
        }
        /**
         * Sets or clears only the given bits. For example, a state of 0x03 with (SDCARD1, false)
         * becomes 0x01.
         */
        public void setStorageState(int storage,boolean bMount) {
            if(bMount)
                iStorageState |= storage;
            else
                iStorageState &= ~storage;
        }

        /**
         * Returns the raw mask, which StorageState(int) accepts back unchanged.
         */
        public int toInteger(){
            return iStorageState;
        }

    }
}

/*
 * Keeps the latest power, call, reversing, display, mute and GPS-visibility values in volatile
 * fields, so the getters can read them from any thread. Each setter stores its value and then
 * passes it to every listener through notifyListeners. Observing runs on a separate path. A daemon
 * timer polls the top task, and a global-data change handler compares the Bluetooth values with
 * cached copies. Both only push JacMessages to jacSystem and change no field that the getters
 * read. startObserve must run before any of this happens, and stopObserve ends it.
 */
package com.eltenix.state;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.eltenix.EltenixManagerService;
import com.eltenix.common.LogUtils;
import com.eltenix.globallib.contentprovider.ContentData;
import com.eltenix.globallib.globaldatamanager.GlobaldataManager;
import com.eltenix.source.JacMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the system's states and tells each change to the registered IJacState listeners
 * (booleans as 0/1, enums as nativeInt). startObserve watches the top task and the Bluetooth
 * connect and call state in the global data.
 */
public class JacStateManager {
    private static final String TAG = "JacStateManager";

    /**
     * One listener call, so notifyListeners can wrap every kind of callback in the same try/catch.
     * It declares RemoteException because IJacState calls go over Binder.
     */
    private interface StateCall {
        void to(IJacState listener) throws RemoteException;
    }

    private final Context context;
    private final EltenixManagerService.JacSystem jacSystem;
    /**
     * Raw binders are kept rather than IJacState proxies, so contains and remove compare the same
     * binder object that a client registers and unregisters with.
     */
    private final List<IBinder> mListeners = new ArrayList<>();
    private volatile JacState.ePowerState mPowerState = JacState.ePowerState.ePowerOn;
    private volatile JacState.eCallState mCallState = JacState.eCallState.eCall_Idle;
    private volatile boolean mbBackCar = false;
    private volatile boolean mbDisplay = false;
    private volatile boolean mbMute = false;
    private volatile boolean mbGpsVisable = false;
    private Timer mObserver;
    private String mTopPackage = "";
    private GlobaldataManager mGlobalData;
    private int mBtState;
    private int mBtCallState;

    public JacStateManager(Context context, EltenixManagerService.JacSystem jacSystem) {
        this.context = context;
        this.jacSystem = jacSystem;
    }

    /**
     * contains is checked first, so registering the same binder twice returns false and that
     * binder is still notified only once.
     */
    public synchronized boolean registerJacStateListener(IBinder listener) {
        return !mListeners.contains(listener) && mListeners.add(listener);
    }

    public synchronized boolean unregisterJacStateListener(IBinder listener) {
        return mListeners.remove(listener);
    }

    private void notifyListeners(StateCall call) {
        List<IBinder> listeners;
        synchronized (this) {
            // The list is copied under the lock and the calls are made outside it. A slow listener
            // therefore never holds the lock, and a removal during the loop does not disturb the
            // iteration.
            listeners = new ArrayList<>(mListeners);
        }
        for (IBinder binder : listeners) {
            try {
                call.to(IJacState.Stub.asInterface(binder));
            } catch (RemoteException e) {
                LogUtils.LOGE(TAG, "listener is gone, removed");
                // Only the failing binder is dropped; the rest of the copy is still called in this
                // round.
                unregisterJacStateListener(binder);
            }
        }
    }

    public JacState.ePowerState getPowerState() {
        return mPowerState;
    }

    public void setPowerState(JacState.ePowerState state) {
        mPowerState = state;
        // The lambda uses the parameter, not mPowerState, so each listener gets the value of this
        // call even if another setter runs in between.
        notifyListeners(l -> l.OnPower(state.nativeInt));
    }

    public boolean isSleep() {
        return mPowerState == JacState.ePowerState.ePowerSleep;
    }

    public boolean isBackCar() {
        return mbBackCar;
    }

    public void setBackCar(boolean bBackCar) {
        mbBackCar = bBackCar;
        notifyListeners(l -> l.OnBackCar(bBackCar ? 1 : 0));
    }

    /** In a call: any call state but Idle and Terminated, as JacState decodes it. */
    public boolean isPhone() {
        return mCallState != JacState.eCallState.eCall_Idle && mCallState != JacState.eCallState.eCall_Terminated;
    }

    public void setPhone(JacState.eCallState state) {
        mCallState = state;
        notifyListeners(l -> l.OnPhone(state.nativeInt));
    }

    public boolean isDisplay() {
        return mbDisplay;
    }

    public void setDisplay(boolean bDisplay) {
        mbDisplay = bDisplay;
        notifyListeners(l -> l.OnDisplay(bDisplay ? 1 : 0));
    }

    /** The screen is off while the power is on. */
    public boolean isDisplayLock() {
        return !mbDisplay && mPowerState == JacState.ePowerState.ePowerOn;
    }

    public boolean isMute() {
        return mbMute;
    }

    public void setMute(boolean bMute) {
        mbMute = bMute;
        notifyListeners(l -> l.OnMute(bMute ? 1 : 0));
    }

    /**
     * Brake, lamp and Bluetooth state keep no value here; they are only passed on, so there is no
     * getter for them.
     */
    public void setBrake(boolean bBrake) {
        notifyListeners(l -> l.OnBrake(bBrake ? 1 : 0));
    }

    public void setLamp(boolean bLamp) {
        notifyListeners(l -> l.OnLamp(bLamp ? 1 : 0));
    }

    public void setBtState(JacState.eBTState state) {
        notifyListeners(l -> l.OnBtConnect(state.nativeInt));
    }

    public boolean isGpsVisable() {
        return mbGpsVisable;
    }

    public void setGpsVisable(boolean bVisable) {
        mbGpsVisable = bVisable;
        notifyListeners(l -> l.OnGpsVisable(bVisable ? 1 : 0));
    }

    /** Pushes MSG_STATE_PACKAGE when the top task's package changes, checked about once a second. */
    public synchronized void startObserve() {
        // A second call while observing does nothing, so there is never more than one timer or
        // global-data reader.
        if (mObserver != null) {
            return;
        }
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The timer is a daemon, so it does not keep the process alive. It first runs at once and
        // then every 1000 ms, and getRunningTasks(1) asks only for the top task.
        mObserver = new Timer("JacStateObserver", true);
        mObserver.schedule(new TimerTask() {
            @Override
            public void run() {
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                    String top = tasks.get(0).topActivity.getPackageName();
                    // mTopPackage starts empty, so the first poll that finds a top activity always
                    // pushes once. After that, home then radio gives two pushes, while radio twice
                    // gives one.
                    if (!top.equals(mTopPackage)) {
                        mTopPackage = top;
                        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_PACKAGE, top));
                    }
                }
            }
        }, 0, 1000);
        // Any message from GlobaldataManager, whatever its what, leads to a full re-read of both
        // Bluetooth values on the main thread.
        mGlobalData = new GlobaldataManager(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onGlobalDataChange();
            }
        }, ContentData.TAB_CUSTOME_DATA);
        // The current values become the baseline, so state that already exists when observing
        // starts is not pushed; only later changes are.
        mBtState = mGlobalData.getBTConnectState();
        mBtCallState = mGlobalData.getBTCallState();
    }

    /** Pushes MSG_STATE_BTCONNECT and MSG_STATE_PHONE when the Bluetooth side changes them. */
    private synchronized void onGlobalDataChange() {
        // After stopObserve clears mGlobalData, a change message still queued on the main looper
        // returns here without reading anything.
        if (mGlobalData == null) {
            return;
        }
        int btState = mGlobalData.getBTConnectState();
        // Each value is compared on its own, so a change that moves only the call state pushes
        // only MSG_STATE_PHONE.
        if (btState != mBtState) {
            mBtState = btState;
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BTCONNECT, JacState.eBTState.nativeToType(btState)));
        }
        int callState = mGlobalData.getBTCallState();
        if (callState != mBtCallState) {
            mBtCallState = callState;
            // The call number is read at the moment of the change and travels with the call state
            // in one PhoneExtra.
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_PHONE, new JacMessage.PhoneExtra(
                    JacState.eCallState.nativeToType(callState), mGlobalData.getBTCallNumber())));
        }
    }

    public synchronized void stopObserve() {
        if (mObserver != null) {
            mObserver.cancel();
            mObserver = null;
        }
        // Clearing mGlobalData is what stops onGlobalDataChange; the next startObserve creates a
        // new reader and overwrites the cached values.
        mGlobalData = null;
    }
}

/*
 * Lets one named user talk to the MCU through EltenixService. Init binds to the service; once
 * connected, the client registers every cmd it has been given and replays sends made while
 * unbound. Incoming frames arrive on mListener and go to whatever McuParse is set at that moment.
 * The bind state, the cmd set and the pending sends are guarded by the instance lock. After a
 * disconnect, sends queue again until the next connect re-registers everything.
 */
package com.eltenix.mcu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.eltenix.IEltenixManager;
import com.eltenix.common.LogUtils;
import com.eltenix.protocol.McuParse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A user of the MCU link through EltenixService: once bound it registers its cmds and hands each
 * frame to its McuParse. Frames sent before the service is bound go out when it is.
 */
public class McuClient {
    private static final String TAG = "McuClient";
    private final String mName;
    /**
     * Cmds this client wants, kept across reconnects and registered again in insertion order.
     */
    private final Set<Byte> mCmds = new LinkedHashSet<>();
    /**
     * Sends made while unbound, each one a retry of Send.
     */
    private final List<Runnable> mPending = new ArrayList<>();
    /**
     * Volatile because the binder thread reads it while another thread may set it.
     */
    private volatile McuParse mParse;
    private IEltenixManager mService;
    private boolean mbBound = false;

    private final IMcuListener.Stub mListener = new IMcuListener.Stub() {
        @Override
        public void onMcuData(byte cmd, byte[] data) {
            McuParse parse = mParse;
            // Frames that arrive before a parser is set are dropped.
            if (parse != null) {
                parse.Parse(cmd, data);
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (McuClient.this) {
                // Set before the replay below, so each replayed Send goes straight out instead of
                // adding to the list being walked.
                mService = IEltenixManager.Stub.asInterface(binder);
                for (byte cmd : mCmds) {
                    register(cmd, true);
                }
                for (Runnable send : mPending) {
                    send.run();
                }
                mPending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (McuClient.this) {
                mService = null;
            }
        }
    };

    public McuClient(String name) {
        mName = name;
    }

    public synchronized void Init(Context context) {
        mService = null;
        Intent intent = new Intent().setComponent(new ComponentName("com.eltenix.service", "com.eltenix.EltenixService"));
        // Remembers whether binding started, so that DeInit unbinds only then.
        mbBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public synchronized void DeInit(Context context) {
        if (mbBound) {
            mbBound = false;
            context.unbindService(mConnection);
        }
        mService = null;
    }

    public void setMcuParse(McuParse parse) {
        mParse = parse;
    }

    public synchronized void Register(byte cmd) {
        mCmds.add(cmd);
        // Without a service only the set changes; the remote registration happens on connect.
        register(cmd, true);
    }

    public synchronized void UnRegister(byte cmd) {
        mCmds.remove(cmd);
        register(cmd, false);
    }

    private void register(byte cmd, boolean bRegister) {
        if (mService == null) {
            return;
        }
        try {
            byte[] cmds = {cmd};
            if (bRegister) {
                mService.registerMcuListener(mName, cmds, mListener);
            } else {
                mService.unregisterMcuListener(mName, cmds, mListener);
            }
        } catch (RemoteException e) {
            LogUtils.LOGE(TAG, "register " + cmd + ": " + e);
        }
    }

    public synchronized boolean Send(byte cmd, byte[] data, boolean bNeedAck) {
        if (mService == null) {
            // Captures the same arguments, and the lambda holds the array itself, so later changes
            // to it show in the deferred send. Returns false because nothing has gone out yet.
            mPending.add(() -> Send(cmd, data, bNeedAck));
            return false;
        }
        try {
            // The length is narrowed to a byte, and 0 is passed as the mask.
            return mService.send2Mcu(mName, cmd, data, (byte) data.length, bNeedAck, 0);
        } catch (RemoteException e) {
            LogUtils.LOGE(TAG, "send " + cmd + ": " + e);
            return false;
        }
    }
}

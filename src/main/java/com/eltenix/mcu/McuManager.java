/*
 * Owns the MCU link. Init starts a reader thread that takes each frame from JacNdk, splits off its
 * first byte as the cmd and passes the rest to the listeners registered for that cmd. A user may
 * monopolize cmds: frames of those cmds then reach only that user's listeners, and other users'
 * sends of them are refused. The listener and monopoly maps are guarded by the instance lock,
 * which dispatch and Send2Mcu release before calling out.
 */
package com.eltenix.mcu;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.eltenix.common.LogUtils;
import com.eltenix.ndk.JacNdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The link to the MCU: a reader thread hands each frame (cmd, data) to every listener registered
 * for that cmd, or only to the user that monopolizes it.
 */
public class McuManager {
    private static final String TAG = "McuManager";

    private static class Entry {
        final String user;
        final IBinder binder;

        Entry(String user, IBinder binder) {
            this.user = user;
            this.binder = binder;
        }
    }

    private final JacNdk mJacNdk = new JacNdk();
    /**
     * Per cmd, listeners in registration order; the same user and binder may appear more than
     * once.
     */
    private final Map<Byte, List<Entry>> mListeners = new HashMap<>();
    /**
     * Maps a cmd to the one user holding it; a cmd that is absent is shared.
     */
    private final Map<Byte, String> mMonopoly = new HashMap<>();
    private volatile boolean mbRunning = false;

    public void Init(Context context) {
        mbRunning = true;
        new Thread("McuReader") {
            @Override
            public void run() {
                // DeInit ends the loop only after the current read returns.
                while (mbRunning) {
                    try {
                        // Null or empty results are skipped; a frame [0x20, 1, 0] dispatches cmd
                        // 0x20 with data [1, 0], and a one-byte frame dispatches empty data.
                        byte[] packet = mJacNdk.nativeReadMcu(100);
                        if (packet != null && packet.length > 0) {
                            dispatch(packet[0], Arrays.copyOfRange(packet, 1, packet.length));
                        }
                    } catch (Exception e) {
                        // Any failure is printed and the loop goes on with the next read.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void DeInit(Context context) {
        mbRunning = false;
    }

    private void dispatch(byte cmd, byte[] data) {
        // Matching listeners are copied under the lock and called after it, so remote calls never
        // run with the maps locked.
        List<Entry> entries = new ArrayList<>();
        synchronized (this) {
            String owner = mMonopoly.get(cmd);
            for (Entry entry : mListeners.getOrDefault(cmd, Collections.emptyList())) {
                // With no holder every entry passes; otherwise only the holder's entries pass.
                if (owner == null || owner.equals(entry.user)) {
                    entries.add(entry);
                }
            }
        }
        for (Entry entry : entries) {
            try {
                IMcuListener.Stub.asInterface(entry.binder).onMcuData(cmd, data);
            } catch (RemoteException e) {
                // The entry stays registered; only UnRegister removes it.
                LogUtils.LOGE(TAG, "listener of " + entry.user + " is gone");
            }
        }
    }

    public synchronized boolean Register(String user, byte[] cmds, IBinder binder) {
        for (byte cmd : cmds) {
            List<Entry> list = mListeners.get(cmd);
            if (list == null) {
                list = new ArrayList<>();
                mListeners.put(cmd, list);
            }
            // Registering twice adds a second entry, and each frame is then delivered twice.
            list.add(new Entry(user, binder));
        }
        return true;
    }

    public synchronized boolean UnRegister(String user, byte[] cmds, IBinder binder) {
        for (byte cmd : cmds) {
            List<Entry> list = mListeners.get(cmd);
            if (list != null) {
                // Binders are matched by identity, and every matching entry is removed, duplicates
                // included.
                list.removeIf(entry -> entry.user.equals(user) && entry.binder == binder);
            }
        }
        return true;
    }

    /** Takes (bEntry) or gives back the cmds; refused when another user holds one of them. */
    public synchronized boolean Monopoly(String user, boolean bEntry, byte[] cmds) {
        // All cmds are checked before any change, so a refusal leaves the map as it was: if A
        // holds 0x20 and B asks for {0x02, 0x20}, B gets neither.
        for (byte cmd : cmds) {
            String owner = mMonopoly.get(cmd);
            if (owner != null && !owner.equals(user)) {
                return false;
            }
        }
        for (byte cmd : cmds) {
            if (bEntry) {
                mMonopoly.put(cmd, user);
            } else {
                // Releasing a cmd that nobody holds does nothing.
                mMonopoly.remove(cmd);
            }
        }
        return true;
    }

    public boolean Send2Mcu(String user, byte cmd, byte[] data, int len, boolean bNeedAck, int iMask) {
        synchronized (this) {
            String owner = mMonopoly.get(cmd);
            if (owner != null && !owner.equals(user)) {
                LogUtils.LOGW(TAG, "cmd " + cmd + " is held by " + owner + ", refused for " + user);
                return false;
            }
        }
        // The frame is the cmd byte followed by the first len bytes of data; a len larger than
        // data makes arraycopy throw.
        byte[] packet = new byte[len + 1];
        packet[0] = cmd;
        System.arraycopy(data, 0, packet, 1, len);
        mJacNdk.nativeWriteMcu(packet);
        return true;
    }
}

/*
 * Routes key presses. sendKeyEvent first offers each key to the binder that most recently asked
 * for key focus. Only when that listener declines does it act itself, turning the key into a power
 * callback, a source command on the JacSystem queue, an injected back key, a volume step or a
 * media key. The focus stack is guarded by the instance lock. The three filter methods only
 * classify keys and leave it to their callers what to do with the answer.
 */
package com.eltenix.key;

import android.content.Context;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.eltenix.EltenixManagerService;
import com.eltenix.common.LogUtils;
import com.eltenix.source.JacMessage;

import java.util.LinkedList;

/**
 * Keys from the MCU and the clients: the holder on top of the focus stack gets each key first,
 * and what it leaves is handled here.
 */
public class KeyManager {
    private static final String TAG = "KeyManager";

    public interface OnPowerListener {
        void OnPowerKey();
    }

    private final Context context;
    private final EltenixManagerService.JacSystem jacSystem;
    /**
     * Most recent requester first; a binder appears at most once.
     */
    private final LinkedList<IBinder> mFocusStack = new LinkedList<>();
    private OnPowerListener mPowerListener;

    public KeyManager(Context context, EltenixManagerService.JacSystem jacSystem) {
        this.context = context;
        this.jacSystem = jacSystem;
    }

    public void setPowerlistener(OnPowerListener listener) {
        mPowerListener = listener;
    }

    public synchronized void requestKeyFocus(IBinder binder) {
        // Removing before adding moves a repeat requester to the top instead of listing it twice.
        mFocusStack.remove(binder);
        mFocusStack.addFirst(binder);
    }

    public synchronized void abandonKeyFocus(IBinder binder) {
        // Removing a binder that is not in the stack does nothing.
        mFocusStack.remove(binder);
    }

    /** While asleep only POWER, PLAY and PAUSE get through. */
    public boolean isSleepFilterKey(KeyDef.KeyType key) {
        return key != KeyDef.KeyType.KEY_POWER && key != KeyDef.KeyType.KEY_PLAY
                && key != KeyDef.KeyType.KEY_PAUSE;
    }

    public boolean isPhoneFilterKey(KeyDef.KeyType key) {
        return key == KeyDef.KeyType.KEY_PLAY || key == KeyDef.KeyType.KEY_PAUSE;
    }

    public boolean isBackCarFilterKey(KeyDef.KeyType key) {
        return key == KeyDef.KeyType.KEY_HOME || key == KeyDef.KeyType.KEY_BACK;
    }

    public boolean sendKeyEvent(KeyDef.KeyType key, KeyDef.KeyAction action) throws RemoteException {
        IBinder holder;
        synchronized (this) {
            // Only the top holder is asked. It is read under the lock, but the remote call below
            // runs outside it, so a slow listener does not hold up focus changes.
            holder = mFocusStack.peekFirst();
        }
        // A RemoteException from the listener goes to the caller, and the key is then not handled
        // here.
        if (holder != null && IKeyListener.Stub.asInterface(holder).onKeyEvent(key.nativeInt, action.nativeInt)) {
            return true;
        }
        boolean bUp = action == KeyDef.KeyAction.KEY_ACTION_UP;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        LogUtils.LOGD(TAG, "key:" + key + " action:" + action);
        switch (key) {
            case KEY_POWER:
                // POWER, HOME and MODE act on release only, so one press and release gives one
                // action.
                if (bUp && mPowerListener != null) {
                    mPowerListener.OnPowerKey();
                }
                break;
            case KEY_HOME:
                if (bUp) {
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE, new JacMessage.SourceExtra("home")));
                }
                break;
            case KEY_MODE:
                if (bUp) {
                    // Sent with no extra, unlike HOME, which names its page.
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE));
                }
                break;
            case KEY_BACK:
                long now = SystemClock.uptimeMillis();
                // Injects both the down and the up as KEYCODE_BACK, with one timestamp for down
                // time and event time, so the foreground app gets a matching pair.
                context.getSystemService(InputManager.class).injectInputEvent(
                        new KeyEvent(now, now, keyEventAction(bUp), KeyEvent.KEYCODE_BACK, 0),
                        InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
                break;
            case KEY_VOL_INC:
            case KEY_VOL_DEC:
                // Steps the music stream once per press, on the down, and shows the volume UI.
                if (!bUp) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, key == KeyDef.KeyType.KEY_VOL_INC
                            ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case KEY_PLAY:
            case KEY_PAUSE:
                // Both the down and the up are passed on as a media key pair.
                am.dispatchMediaKeyEvent(new KeyEvent(keyEventAction(bUp), key == KeyDef.KeyType.KEY_PLAY
                        ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE));
                break;
            default:
                // KEY_UNKNOWN lands here and is reported as not handled.
                return false;
        }
        return true;
    }

    private static int keyEventAction(boolean bUp) {
        return bUp ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN;
    }
}

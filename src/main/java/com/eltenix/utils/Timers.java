package com.eltenix.utils;

import android.util.SparseArray;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timers by id: start runs the callback once after ms, and a new start with the same id
 * replaces the one still pending.
 */
public class Timers {
    public interface TimerCallback {
        void onTimer(int id);
    }

    private final Timer mTimer = new Timer("Timers", true);
    private final SparseArray<TimerTask> mTasks = new SparseArray<>();

    public synchronized void start(final int id, int ms, final TimerCallback callback) {
        TimerTask old = mTasks.get(id);
        if (old != null) {
            old.cancel();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (Timers.this) {
                    if (mTasks.get(id) != this) {
                        return;
                    }
                    mTasks.remove(id);
                }
                callback.onTimer(id);
            }
        };
        mTasks.put(id, task);
        mTimer.schedule(task, ms);
    }
}

package com.eltenix.common;

import java.util.LinkedList;
import java.util.List;

/**
 * A thread with a message queue: Push adds at the end and wakes WaitforSignalObject, Pop takes
 * from the front (null when empty), MergetoFirst puts objects at the front in their order.
 */
public class ListThread extends Thread {
    private final LinkedList<Object> mList = new LinkedList<>();
    private volatile boolean mbRunning = true;

    public void Push(Object obj) {
        synchronized (mList) {
            mList.addLast(obj);
            mList.notifyAll();
        }
    }

    public Object Pop() {
        synchronized (mList) {
            return mList.pollFirst();
        }
    }

    public void MergetoFirst(List<Object> objs) {
        synchronized (mList) {
            mList.addAll(0, objs);
            mList.notifyAll();
        }
    }

    public void WaitforSignalObject(long ms) {
        synchronized (mList) {
            if (mList.isEmpty() && mbRunning) {
                try {
                    mList.wait(ms);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isRuning() {
        return mbRunning;
    }

    public void exit() {
        mbRunning = false;
        synchronized (mList) {
            mList.notifyAll();
        }
    }
}

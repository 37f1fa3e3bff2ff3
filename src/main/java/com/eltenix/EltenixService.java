package com.eltenix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The start: the system service that hosts EltenixManagerService and hands it to clients that
 * bind.
 */
public class EltenixService extends Service {
    private EltenixManagerService mManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = new EltenixManagerService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mManager;
    }
}

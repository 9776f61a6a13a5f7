package com.zebra.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ZebraCoreService before it goes to the foreground (API 18 and up). It binds to
 * nothing.
 */
public class ZebraAssistService extends Service {

    /**
     * Returning null means no client can bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

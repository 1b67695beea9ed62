package com.dalmelia.apdemo.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.dalmelia.apdemo.receiver.ScreenBroadcastReceiver;

/**
 * Bound by the scan and dialog screens; listens for screen on/off and unlock, which can only be
 * registered at run time.
 */
public class DalmeliaService extends Service {

    private DalmeliaBinder binder = new DalmeliaBinder();
    private ScreenBroadcastReceiver screenReceiver;

    public class DalmeliaBinder extends Binder {
        public DalmeliaService getService() {
            return DalmeliaService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
}

/*
 * Tracks screen on, screen off and unlock broadcasts while the app is in the foreground, keeping
 * the shared flags in GlobalConfig current. Screen off clears IS_SCREEN_ON and IS_CARRY_OUT_OFF,
 * broadcasts the kill-dialog event and closes scanning on the shared ScanQRAsyncTask. Screen on
 * and unlock set IS_SCREEN_ON and go through reconnect, which calls offLineConnect unless
 * IS_CARRY_OUT_OFF is set.
 */
package com.dalmelia.apdemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

public class ScreenBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When Utils.isAppOnForeground reports false, the broadcast is dropped before any flag is
        // touched.
        if (!Utils.isAppOnForeground(context)) {
            return;
        }

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            LogMgr.d("开屏");
            GlobalConfig.IS_SCREEN_ON = true;
            reconnect(context);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            LogMgr.d("锁屏");
            GlobalConfig.IS_SCREEN_ON = false;
            // Clearing this flag lets the next screen-on or unlock reach offLineConnect in
            // reconnect, unless other code sets it again first.
            GlobalConfig.IS_CARRY_OUT_OFF = false;
            ActivityUtils.sendBroadCast(context, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
            ScanQRAsyncTask.getAsyncTask().closeScan();
            LogMgr.d("GlobalConfig.IS_SCREEN_ON:" + GlobalConfig.IS_SCREEN_ON);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            LogMgr.d("解锁");
            GlobalConfig.IS_SCREEN_ON = true;
            reconnect(context);
        }
    }

    private void reconnect(Context mContext) {
        if (GlobalConfig.IS_CARRY_OUT_OFF) {
            LogMgr.d("GlobalConfig.IS_CARRY_OUT_OFF:" + GlobalConfig.IS_CARRY_OUT_OFF);
            return;
        }
        GlobalConfig.IS_SCREEN_ON = true;
        ScanQRAsyncTask.getAsyncTask().offLineConnect(mContext);
    }
}

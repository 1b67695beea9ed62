/*
 * Logs the action and the runtime class of the delivering context for each broadcast it receives,
 * then compares the action with the kill-dialog event name from ActivityConfigs.
 */
package com.dalmelia.apdemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;

public class KillActivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogMgr.d(">>>> KillActivityReceiver action = " + action + "  context = " + context.getClass());
        // Calling equals on the constant means a null action simply fails the match instead of
        // throwing.
        if(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY.equals(action)){
        }
    }
}

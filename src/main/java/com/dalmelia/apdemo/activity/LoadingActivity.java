/*
 * Shows a localized connecting screen with an animated bar and listens, through the app-local
 * broadcast manager, for the connect-success, connect-failed and add-robot-result events. The
 * receiver closes the screen on them, and onDestroy unregisters it. The receiver is registered
 * before any reconnect starts, so an outcome that arrives quickly is not missed.
 */
package com.dalmelia.apdemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.WaitingBar;

/**
 * Waiting screen while a robot connects; it closes when the connection succeeds or fails, or when
 * adding a robot to the Wi-Fi fails (a robot that joined is connected next). With the extra "ip"
 * it starts the connection itself, after it listens for the outcome.
 */
public class LoadingActivity extends Activity {

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogMgr.d(">>>> LoadingActivity action = " + intent.getAction());
            // Closes on every matching broadcast except one whose activity_action extra is 1008; a
            // broadcast without that extra reads as 0 and so also closes the screen.
            if (intent.getIntExtra("activity_action", 0) != 1008) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Utils.getResourceIdByName("R.layout.braind_waiting_layout"));
        ((TextView) findViewById(Utils.getResourceIdByName("R.id.waiting_text"))).setText(Utils.getResourceIdByName("R.string.connecting"));
        ((LinearLayout) findViewById(Utils.getResourceIdByName("R.id.waiting_layout"))).addView(new WaitingBar(this));

        IntentFilter filter = new IntentFilter();
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS);
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED);
        filter.addAction(DalmeliaService.BROADCAST_EVENT_ADD_ROBOT_RESULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(connectReceiver, filter);
        String ip = getIntent().getStringExtra("ip");
        // Without the extra, the connection is started elsewhere and this screen only waits for
        // its outcome.
        if (ip != null) {
            DalmeliaConnector.getConnector().reconnect(ip);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps the broadcast manager from holding and calling a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectReceiver);
    }
}

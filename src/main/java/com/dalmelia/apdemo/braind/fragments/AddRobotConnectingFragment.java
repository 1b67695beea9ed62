/*
 * Listens, while started, for the local broadcast that DalmeliaService sends with the add-robot
 * result, and passes its activity_action code straight to ScanC0Activity.switchFragment. The
 * receiver is registered in onStart and removed in onStop, so a result that arrives while the
 * screen is stopped does not reach it.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.service.DalmeliaService;

import java.util.Map;

/**
 * 1009: waits while the robot joins the Wi-Fi. The service's result names the next screen:
 * 1008 joined, 1007 error, 1010 no answer in time.
 */
public class AddRobotConnectingFragment extends BaseWaitingFragment {

    /**
     * A broadcast without an activity_action extra falls back to 1010, the no-answer screen.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ScanC0Activity) getActivity()).switchFragment(intent.getIntExtra("activity_action", 1010), null);
        }
    };

    public AddRobotConnectingFragment() {
        super("R.string.add_robot_connecting");
    }

    public static AddRobotConnectingFragment newInstance(Map<String, Object> args) {
        return new AddRobotConnectingFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
                new IntentFilter(DalmeliaService.BROADCAST_EVENT_ADD_ROBOT_RESULT));
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with onStart: both use the same receiver instance, so each registration is
        // removed once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
    }
}

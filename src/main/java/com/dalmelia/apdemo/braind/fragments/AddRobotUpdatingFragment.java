package com.dalmelia.apdemo.braind.fragments;

import com.dalmelia.apdemo.api.DalmeliaConnector;

import java.util.Map;

/**
 * 1011: the firmware is being sent to the robot; the upgrade broadcasts lead to 1012 or 1013.
 */
public class AddRobotUpdatingFragment extends BaseWaitingFragment {

    public AddRobotUpdatingFragment() {
        super("R.string.robot_updating");
    }

    @Override
    public void onResume() {
        super.onResume();
        // ScanC0Activity registers for the upgrade broadcasts in onStart, so the outcome reaches this screen
        DalmeliaConnector.getConnector().sendPendingFirmware();
    }

    public static AddRobotUpdatingFragment newInstance(Map<String, Object> args) {
        return new AddRobotUpdatingFragment();
    }
}

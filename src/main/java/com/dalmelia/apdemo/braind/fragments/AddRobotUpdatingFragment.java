package com.dalmelia.apdemo.braind.fragments;

import java.util.Map;

/**
 * 1011: the firmware is being sent to the robot; the upgrade broadcasts lead to 1012 or 1013.
 */
public class AddRobotUpdatingFragment extends BaseWaitingFragment {

    public AddRobotUpdatingFragment() {
        super("R.string.robot_updating");
    }

    public static AddRobotUpdatingFragment newInstance(Map<String, Object> args) {
        return new AddRobotUpdatingFragment();
    }
}

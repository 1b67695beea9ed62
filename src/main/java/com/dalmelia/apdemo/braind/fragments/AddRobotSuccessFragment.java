package com.dalmelia.apdemo.braind.fragments;

import java.util.Map;

/**
 * 1008: the robot joined the Wi-Fi and answered on it.
 */
public class AddRobotSuccessFragment extends BaseMessageFragment {

    public AddRobotSuccessFragment() {
        super("R.string.add_robot_success");
    }

    public static AddRobotSuccessFragment newInstance(Map<String, Object> args) {
        return new AddRobotSuccessFragment();
    }
}

package com.dalmelia.apdemo.braind.fragments;

import java.util.Map;

/**
 * 1010: the robot did not answer on the Wi-Fi in time.
 */
public class AddRobotConnFailedFragment extends BaseMessageFragment {

    public AddRobotConnFailedFragment() {
        super("R.string.add_robot_conn_failed");
    }

    public static AddRobotConnFailedFragment newInstance(Map<String, Object> args) {
        return new AddRobotConnFailedFragment();
    }
}

package com.dalmelia.apdemo.braind.fragments;

import java.util.Map;

/**
 * 1007: the robot answered that it could not join the Wi-Fi.
 */
public class AddRobotErrorFragment extends BaseMessageFragment {

    public AddRobotErrorFragment() {
        super("R.string.add_robot_error");
    }

    public static AddRobotErrorFragment newInstance(Map<String, Object> args) {
        return new AddRobotErrorFragment();
    }
}

/*
 * Shows the upgrade_success message as an end screen; BaseMessageFragment supplies the layout and
 * the Close button that finishes the activity.
 */
package com.dalmelia.apdemo.braind.fragments;

import java.util.Map;

/**
 * 1012: the robot's firmware update succeeded.
 */
public class UpgrageRobotSuccessFragment extends BaseMessageFragment {

    public UpgrageRobotSuccessFragment() {
        super("R.string.upgrade_success");
    }

    public static UpgrageRobotSuccessFragment newInstance(Map<String, Object> args) {
        return new UpgrageRobotSuccessFragment();
    }
}

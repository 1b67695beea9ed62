/*
 * Shows the upgrade_failed message as an end screen, with Close finishing the activity through
 * BaseMessageFragment.
 */
package com.dalmelia.apdemo.braind.fragments;

import java.util.Map;

/**
 * 1013: the robot's firmware update failed.
 */
public class UpgrageRobotFailedFragment extends BaseMessageFragment {

    public UpgrageRobotFailedFragment() {
        super("R.string.upgrade_failed");
    }

    /**
     * The args map is not read.
     */
    public static UpgrageRobotFailedFragment newInstance(Map<String, Object> args) {
        return new UpgrageRobotFailedFragment();
    }
}

/*
 * Starts the robot search in onCreate, so it runs once per fragment instance rather than each time
 * the view is rebuilt, and shows the waiting text meanwhile. The ScanQRAsyncTask callback picks
 * the next screen by the size of the list it gets: an empty list goes to 1002 with no arguments,
 * and any other list goes to 1003.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.os.Bundle;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 1001: searches the Wi-Fi for robots, then shows the result list (1003) or no result (1002).
 */
public class ScanRobotFragment extends BaseWaitingFragment {

    public ScanRobotFragment() {
        super("R.string.scan_searching");
    }

    public static ScanRobotFragment newInstance(Map<String, Object> args) {
        return new ScanRobotFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScanQRAsyncTask.getAsyncTask().searchRobots(new ScanQRAsyncTask.SearchCallback() {
            @Override
            public void onResult(List<Map<String, Object>> robots) {
                // The scan screen may have closed during the search.
                if (!isAdded()) {
                    return;
                }
                ScanC0Activity activity = (ScanC0Activity) getActivity();
                if (robots.isEmpty()) {
                    activity.switchFragment(1002, null);
                } else {
                    Map<String, Object> args = new HashMap<String, Object>();
                    // The key must match the one ScanResultFragment.newInstance reads, or the
                    // result screen gets no list.
                    args.put("robots", robots);
                    activity.switchFragment(1003, args);
                }
            }
        });
    }
}

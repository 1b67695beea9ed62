/*
 * Shows the setup-mode prompt and routes its two buttons. Next asks the hosting ScanC0Activity to
 * swap in screen 1005 with no arguments, and Cancel finishes the activity, which ends the whole
 * scan flow rather than just this screen. The screen keeps no state of its own, so it can be
 * recreated at any time.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 * 1004: asks the user to put the robot into Wi-Fi setup mode. Next goes to the Wi-Fi input
 * (1005); Cancel leaves.
 */
public class AddRobotConfirmFragment extends Fragment {

    /**
     * The args map is not read, so every instance is the same.
     */
    public static AddRobotConfirmFragment newInstance(Map<String, Object> args) {
        return new AddRobotConfirmFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_add_robot_confirm"), container, false);
        // The cast to ScanC0Activity means this screen works only inside that activity; any other
        // host throws ClassCastException on the tap.
        view.findViewById(Utils.getResourceIdByName("R.id.btn_next")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScanC0Activity) getActivity()).switchFragment(1005, null);
            }
        });
        view.findViewById(Utils.getResourceIdByName("R.id.btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }
}

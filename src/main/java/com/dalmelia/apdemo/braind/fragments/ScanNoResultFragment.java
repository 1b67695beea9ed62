/*
 * Offers two ways out after an empty search. The add button asks ScanC0Activity to swap in 1004,
 * the setup-mode prompt, with no arguments, and Close finishes the activity. No state is kept, and
 * the args map given to newInstance is not read.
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
 * 1002: no robot answered. "Add a robot" starts adding one to the Wi-Fi (1004); Close leaves.
 */
public class ScanNoResultFragment extends Fragment {

    public static ScanNoResultFragment newInstance(Map<String, Object> args) {
        return new ScanNoResultFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_scan_no_result"), container, false);
        // This is the same target as Back on the Wi-Fi input screen, so both lead into the
        // add-robot path at its first step.
        view.findViewById(Utils.getResourceIdByName("R.id.btn_add_robot")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScanC0Activity) getActivity()).switchFragment(1004, null);
            }
        });
        view.findViewById(Utils.getResourceIdByName("R.id.btn_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }
}

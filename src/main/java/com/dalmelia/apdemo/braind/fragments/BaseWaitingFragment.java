package com.dalmelia.apdemo.braind.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.WaitingBar;

/**
 * A waiting screen: a text and the moving dots of WaitingBar. It has no button; what it waits
 * for moves the scan screen on.
 */
abstract class BaseWaitingFragment extends Fragment {

    private String textName;

    BaseWaitingFragment(String textName) {
        this.textName = textName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.braind_waiting_layout"), container, false);
        ((TextView) view.findViewById(Utils.getResourceIdByName("R.id.waiting_text"))).setText(Utils.getResourceIdByName(textName));
        // WaitingBar has no XML constructor, so it is added here.
        ((LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.waiting_layout"))).addView(new WaitingBar(getActivity()));
        return view;
    }
}

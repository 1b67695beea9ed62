/*
 * Reads the Wi-Fi name once, when the view is built, through the activity's EspWifiAdminSimple,
 * and shows it in a field, so the user types only the password. Next fetches the bound
 * DalmeliaService from ScanC0Activity at tap time and passes it the saved name and the trimmed
 * password. The move to the waiting screen is left to the service. Back swaps in screen 1004
 * again.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 * 1005: the current Wi-Fi's name and a password field. Next hands both to the service, which
 * sends them to the robot and announces the wait (1009); Back returns to 1004.
 */
public class AddRobotInputWifiInfoFragment extends Fragment {

    public static AddRobotInputWifiInfoFragment newInstance(Map<String, Object> args) {
        return new AddRobotInputWifiInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.wifi_chaining_dialog_new"), container, false);
        // This is captured as final for the click listener, so a network change after the view is
        // created does not change what Next sends. It is null when the phone reports no Wi-Fi
        // info.
        final String wifiName = ((ScanC0Activity) getActivity()).getEspWifiAdmin().getWifiConnectedSsid();
        final EditText etWifiPas = (EditText) view.findViewById(Utils.getResourceIdByName("R.id.et_wifi_pas"));
        ((TextView) view.findViewById(Utils.getResourceIdByName("R.id.et_wifi_name"))).setText(wifiName);
        view.findViewById(Utils.getResourceIdByName("R.id.btn_next")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on DialogActivity, Next does nothing while the service is unbound.
                DalmeliaService service = ((ScanC0Activity) getActivity()).getDalmeliaService();
                if (service != null) {
                    // Trimming drops the spaces at both ends, so " abc " is sent as "abc".
                    service.next(wifiName, etWifiPas.getText().toString().trim());
                }
            }
        });
        view.findViewById(Utils.getResourceIdByName("R.id.btn_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScanC0Activity) getActivity()).switchFragment(1004, null);
            }
        });
        return view;
    }
}

/*
 * Lists the robots passed in by the search screen and starts a connection to the one tapped. The
 * rows and the robots field share positions, so a tap at position n connects to robots.get(n).
 * Connecting stores the chosen robot's map in ScanC0Activity.robotMap, shows a connecting dialog
 * and asks DalmeliaConnector to reconnect to that IP. The dialog stays up until this fragment
 * dismisses it or its view is destroyed.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.dialog.ShowMessagDialog;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 1003: the robots found (args "robots", a list of maps with "ip", "type", "name"). Tapping one connects
 * to it behind a loading dialog; the scan screen reacts to the connect broadcasts. Close leaves.
 */
public class ScanResultFragment extends Fragment {

    /**
     * The rows are built from this list in the same order, which the tap handler relies on.
     */
    private List<Map<String, Object>> robots;
    /**
     * At most one dialog is tracked at a time; the field is null when none is showing.
     */
    private ShowMessagDialog loadingDialog;

    @SuppressWarnings("unchecked")
    public static ScanResultFragment newInstance(Map<String, Object> args) {
        ScanResultFragment fragment = new ScanResultFragment();
        // Opened without a search result, the list is empty.
        fragment.robots = args == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) args.get("robots");
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_scan_result"), container, false);
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> robot : robots) {
            // Each row reads as the name, two spaces and the ip, so name A with ip B shows as "A
            // B".
            names.add(robot.get("name") + "  " + robot.get("ip"));
        }
        ListView robotList = (ListView) view.findViewById(Utils.getResourceIdByName("R.id.robot_list"));
        robotList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        robotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                connectToRobotByIp((String) robots.get(position).get("ip"));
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the list it was opened over.
        dismissLoadingDialog();
    }

    public void connectToRobotByIp(String ip) {
        LogMgr.d(">>>> connectToRobotByIp ip = " + ip);
        ((ScanC0Activity) getActivity()).robotMap = getRobotByIp(ip);
        // Any earlier dialog is closed first, so tapping twice leaves one dialog and one
        // reference.
        dismissLoadingDialog();
        loadingDialog = new ShowMessagDialog(getActivity(), 0, Utils.getResourceIdByName("R.string.connecting"), true);
        loadingDialog.showDialog();
        DalmeliaConnector.getConnector().reconnect(ip);
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
            loadingDialog = null;
        }
    }

    /**
     * The listed robot with this IP, or null.
     */
    public Map<String, Object> getRobotByIp(String ip) {
        for (Map<String, Object> robot : robots) {
            // The first match is returned, so duplicate IPs resolve to the earlier row.
            if (robot.get("ip").equals(ip)) {
                return robot;
            }
        }
        return null;
    }
}

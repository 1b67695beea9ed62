package com.dalmelia.apdemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.WaitingBar;

import java.util.List;
import java.util.Map;

/**
 * Scan screen for the robots that are not C-series: searches the Wi-Fi with a waiting text, then
 * connects to the robot that answered (LoadingActivity waits for the connection), or, with no
 * robot, asks for the Wi-Fi password to add one (DialogActivity type 2). Either way it closes.
 */
public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogMgr.d("#### ScanActivity onCreate");
        Utils.updateLanguage(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Utils.getResourceIdByName("R.layout.braind_waiting_layout"));
        ((TextView) findViewById(Utils.getResourceIdByName("R.id.waiting_text"))).setText(Utils.getResourceIdByName("R.string.scan_searching"));
        ((LinearLayout) findViewById(Utils.getResourceIdByName("R.id.waiting_layout"))).addView(new WaitingBar(this));

        ScanQRAsyncTask.getAsyncTask().searchRobots(new ScanQRAsyncTask.SearchCallback() {
            @Override
            public void onResult(List<Map<String, Object>> robots) {
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent();
                if (robots.isEmpty()) {
                    intent.setClass(ScanActivity.this, DialogActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("wifiName", new EspWifiAdminSimple(ScanActivity.this).getWifiConnectedSsid());
                } else {
                    intent.setClass(ScanActivity.this, LoadingActivity.class);
                    intent.putExtra("ip", (String) robots.get(0).get("ip"));
                }
                startActivity(intent);
                finish();
            }
        });
    }
}

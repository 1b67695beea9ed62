package com.dalmelia.apdemo.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dalmelia.apdemo.activity.PreStartActivity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.receiver.ScreenBroadcastReceiver;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Bound by the scan and dialog screens; listens for screen on/off and unlock, which can only be
 * registered at run time. It also adds a robot to the Wi-Fi (next).
 */
public class DalmeliaService extends Service {

    /**
     * Adding a robot: next() broadcasts to port 7777, like discovery, a frame with cmd1 20, cmd2
     * 00 and data = Wi-Fi name (UTF-8), 00, password (UTF-8). The robot joins that Wi-Fi and
     * answers on it from port 9999 with A0 00 (joined) or A0 FF (could not join), data 20 00.
     */
    public static final int CMD_WIFI = GlobalConfig.CMMD_OX20;
    /**
     * The longest wait for the robot's answer after the Wi-Fi was sent to it.
     */
    public static final long WIFI_TIMEOUT = 40000;
    /**
     * Sent when adding a robot ends; the int extra "activity_action" names ScanC0Activity's
     * screen: 1008 joined, 1007 could not join, 1010 no answer in time.
     */
    public static final String BROADCAST_EVENT_ADD_ROBOT_RESULT = "dalmelia_event_add_robot_result";

    private DalmeliaBinder binder = new DalmeliaBinder();
    private ScreenBroadcastReceiver screenReceiver;
    private Handler wifiHandler = new Handler(Looper.getMainLooper());
    /**
     * The Wi-Fi came from DialogActivity (ScanActivity's path), so LoadingActivity waits and a
     * failure is told by DialogActivity type 3; else ScanC0Activity's screen 1009 waits.
     */
    private boolean wifiFromDialog;
    private boolean waitingWifi;

    private Runnable wifi40STimeout = new Runnable() {
        @Override
        public void run() {
            LogMgr.e(">>>> the robot did not answer on the Wi-Fi");
            wifiResult(1010, null);
        }
    };

    private UDPAsyncTask.UDPResultCallback wifiAnswer = new UDPAsyncTask.UDPResultCallback() {
        @Override
        public void onSuccess(final InetAddress ip, int port, byte[] result) {
            if (result.length > GlobalConfig.PROTOCOL_MIN_LENGTH && result[5] == (byte) GlobalConfig.CMMD_OXA0
                    && result[10] == CMD_WIFI) {
                final int action = result[6] == GlobalConfig.CMMD_OX00 ? 1008 : 1007;
                // Posted: this listener is removed there, which the running notify loop forbids.
                wifiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wifiResult(action, ip.getHostAddress());
                    }
                });
            }
        }

        @Override
        public void onFailure(String msg) {
            // The resends ran out; the 40 s timeout decides.
        }
    };

    public class DalmeliaBinder extends Binder {
        public DalmeliaService getService() {
            return DalmeliaService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sends the Wi-Fi to the robot in setup mode, announces the wait and waits at most
     * WIFI_TIMEOUT for the robot's answer on the Wi-Fi.
     */
    public void next(String ssid, String password) {
        LogMgr.d(">>>> next ssid = " + ssid);
        wifiFromDialog = ActivityConfigs.isNext;
        ActivityConfigs.isNext = false;
        byte[] name = ssid.getBytes(Charset.forName("UTF-8"));
        byte[] pas = password.getBytes(Charset.forName("UTF-8"));
        byte[] data = new byte[name.length + 1 + pas.length];
        System.arraycopy(name, 0, data, 0, name.length);
        System.arraycopy(pas, 0, data, name.length + 1, pas.length);
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(wifiAnswer);
        UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.UDP_BROADCAST_PORT, GlobalConfig.UDP_CONTROL_PORT,
                DataProcess.buildProtocol((byte) ScanQRAsyncTask.getAsyncTask().getType(), (byte) CMD_WIFI, (byte) 0, data));
        ActivityUtils.sendBroadCast(this, ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY, null);
        if (wifiFromDialog) {
            startScreen(2, new Bundle());
        }
        waitingWifi = true;
        wifiHandler.removeCallbacks(wifi40STimeout);
        wifiHandler.postDelayed(wifi40STimeout, WIFI_TIMEOUT);
    }

    private void wifiResult(int action, String ip) {
        // A second answer to a resent frame finds the wait over.
        if (!waitingWifi) {
            return;
        }
        nextBack();
        Bundle bundle = new Bundle();
        bundle.putInt("activity_action", action);
        bundle.putString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP, ip);
        ActivityUtils.sendBroadCast(this, BROADCAST_EVENT_ADD_ROBOT_RESULT, bundle);
        if (wifiFromDialog && action == 1008) {
            // LoadingActivity closes on the outcome of this connection.
            DalmeliaConnector.getConnector().reconnect(ip);
        } else if (wifiFromDialog) {
            Bundle extras = new Bundle();
            extras.putInt("type", 3);
            extras.putString("message", getString(Utils.getResourceIdByName(action == 1007
                    ? "R.string.add_robot_error" : "R.string.add_robot_conn_failed")));
            startScreen(1, extras);
        }
    }

    private void startScreen(int activity, Bundle extras) {
        Intent intent = new Intent(this, PreStartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Activity", activity);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Undoes next(): stops sending the Wi-Fi and waiting for the robot's answer.
     */
    public void nextBack() {
        ActivityConfigs.isNext = false;
        waitingWifi = false;
        cancelWifi40STimeout();
        UDPAsyncTask.getAsyncTask().removeUDPResultCallback(wifiAnswer);
        SendBroadcastThread.getBroadcastThread().closeHandler();
    }

    public void cancelWifi40STimeout() {
        wifiHandler.removeCallbacks(wifi40STimeout);
    }

    /**
     * Stops a connection being made and the automatic reconnects.
     */
    public void cancelReconnect() {
        DalmeliaConnector.getConnector().setAutoReconnect(false);
        TCPAsyncTask.getAsyncTask().disconnect();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
}

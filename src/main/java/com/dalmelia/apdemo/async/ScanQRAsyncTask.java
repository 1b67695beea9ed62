/*
 * Keeps one shared scanner that finds robots on the local Wi-Fi and remembers which one to connect
 * to. searchRobots derives the subnet broadcast address from the Wi-Fi DHCP data, registers a UDP
 * listener that collects valid, distinct replies, sends the discovery frame and arms a main-thread
 * timer. When the timer fires, closeSearch drops the listener and the results go to the caller.
 * connect stores the IP and hands the link to the TCP task, and offLineConnect reuses that IP. The
 * connector's context must be set before startScan or searchRobots, which read Wi-Fi data through
 * it.
 */
package com.dalmelia.apdemo.async;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.activity.PreStartActivity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描机器人: discovery is a GET_IP (C0) frame broadcast to port 7777; each robot answers from
 * its port 9999 to ours with A0 00, data C0 00 followed by its name (UTF-8) and its type in byte 4.
 */
public class ScanQRAsyncTask {

    public static final int SEARCH_TIME = 3000;
    private static ScanQRAsyncTask asyncTask;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Robot type byte placed first in the discovery frame; it also picks which extras startScan
     * puts on the screen intent.
     */
    private int type;
    private String robotIP = "";
    private boolean autoReconnect = true;
    private UDPAsyncTask.UDPResultCallback searchListener;
    /**
     * Non-null only while a search is running; closeSearch uses it as that flag.
     */
    private Runnable searchEnd;

    public static ScanQRAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new ScanQRAsyncTask();
        }
        return asyncTask;
    }

    private ScanQRAsyncTask() {

    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** 上次找到/连接的机器人IP, "" if none */
    public String getRobotIP() {
        return robotIP;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void startScan(int smsType, String ver) {
        GlobalConfig.APP_TYPE = smsType;
        GlobalConfig.APP_VERSION = ver;
        setQuads();
        Context context = DalmeliaConnector.getConnector().getContext();
        Intent intent = new Intent(context, PreStartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only C-series types get the extras that select screen 1001; other types open
        // PreStartActivity without extras.
        if (RobotClass.isCBranDRobot(getType())) {
            intent.putExtra("Activity", 3);
            intent.putExtra("activity_action", 1001);
        }
        context.startActivity(intent);
    }

    /** Wi-Fi广播地址: DhcpInfo ints are little-endian */
    private void setQuads() {
        WifiManager wifiManager = (WifiManager) DalmeliaConnector.getConnector().getContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        int broadcast = dhcp.ipAddress | ~dhcp.netmask;
        GlobalConfig.QUADS = new byte[]{(byte) broadcast, (byte) (broadcast >> 8),
                (byte) (broadcast >> 16), (byte) (broadcast >> 24)};
    }

    /**
     * Broadcasts the discovery frame and calls back once, on the main thread, after SEARCH_TIME
     * ms with the robots that answered: maps with "ip" (String), "type" (Integer), "name".
     */
    public void searchRobots(final SearchCallback callback) {
        // Cancels any earlier search first, so its timer never fires and its caller never gets a
        // result.
        closeSearch();
        setQuads();
        final List<Map<String, Object>> robots = new ArrayList<Map<String, Object>>();
        searchListener = new UDPAsyncTask.UDPResultCallback() {
            @Override
            public void onSuccess(InetAddress ip, int port, byte[] result) {
                // Keeps only replies of at least PROTOCOL_MIN_LENGTH + 2 bytes with reply code A0
                // 00 and the GET_IP data byte at index 10; anything else arriving on the UDP port
                // is ignored.
                if (result.length < GlobalConfig.PROTOCOL_MIN_LENGTH + 2 || result[5] != (byte) GlobalConfig.CMMD_OXA0
                        || result[6] != GlobalConfig.CMMD_OX00 || result[10] != (byte) GlobalConfig.GET_IP) {
                    return;
                }
                // A robot that answers more than once is listed once, keyed by its address.
                for (Map<String, Object> robot : robots) {
                    if (ip.getHostAddress().equals(robot.get("ip"))) {
                        return;
                    }
                }
                Map<String, Object> robot = new HashMap<String, Object>();
                robot.put("ip", ip.getHostAddress());
                robot.put("type", result[4] & 0xFF);
                // The name runs from byte 12 up to the last two bytes; a 20-byte reply gives a
                // 6-byte name.
                robot.put("name", new String(result, 12, result.length - 14, Charset.forName("UTF-8")));
                robots.add(robot);
                LogMgr.d(">>>> found robot " + robot);
            }

            @Override
            public void onFailure(String msg) {

            }
        };
        searchEnd = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after SEARCH_TIME ms. Closing first also clears
                // searchEnd, so a new search started from inside the callback is not cancelled by
                // this one.
                closeSearch();
                callback.onResult(robots);
            }
        };
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(searchListener);
        UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.UDP_BROADCAST_PORT, GlobalConfig.UDP_CONTROL_PORT,
                DataProcess.buildProtocol((byte) type, (byte) GlobalConfig.GET_IP, (byte) 0, null));
        mainHandler.postDelayed(searchEnd, SEARCH_TIME);
    }

    /** 停止搜索的重发 */
    private void closeSearch() {
        if (searchEnd != null) {
            mainHandler.removeCallbacks(searchEnd);
            searchEnd = null;
            UDPAsyncTask.getAsyncTask().removeUDPResultCallback(searchListener);
            SendBroadcastThread.getBroadcastThread().closeHandler();
        }
    }

    public void closeScan() {
        closeSearch();
        SendBroadcastThread.getBroadcastThread().closeAllSocket();
    }

    /** 连接机器人 */
    public void connect(String ip) {
        // Stored before connecting, so reconnect() and offLineConnect retry this IP even when the
        // attempt fails.
        robotIP = ip;
        TCPAsyncTask.getAsyncTask().connect(ip);
    }

    /** 亮屏/解锁后重连上次的机器人 */
    public void offLineConnect(Context context) {
        GlobalConfig.IS_CARRY_OUT_OFF = true;
        // Reconnects only when auto reconnect is on, no heartbeat link is live and an IP is known;
        // the flag above is set either way.
        if (autoReconnect && !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && !robotIP.isEmpty()) {
            connect(robotIP);
        }
    }

    public interface SearchCallback {
        void onResult(List<Map<String, Object>> robots);
    }
}

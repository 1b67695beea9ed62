/*
 * Holds one shared connector that keeps the app context, forwards link events from the TCP task to
 * an optional listener, and fronts the scan, TCP and UDP tasks. initialize must run first: it
 * stores the context that broadcasts, screen launches and service stops use, hooks stateCallback
 * into the TCP task and starts the background service. Firmware sending takes two steps.
 * sendFile2BrainD parks the transfer and opens the upgrade screen, and sendPendingFirmware, called
 * from that screen, runs it and reports the result as an upgrade broadcast.
 */
package com.dalmelia.apdemo.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalmelia.apdemo.activity.PreStartActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.async.VersionUpdator;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

/**
 * The SDK's entry: link state goes to the listener (main thread) and, for success and failure,
 * out as a local broadcast carrying the robot IP.
 */
public class DalmeliaConnector {

    /**
     * Created lazily by getConnector; every caller shares this one instance and its fields.
     */
    private static DalmeliaConnector connector;
    private Context mContext;
    private ConnectStateChangeCallback mListener;
    /**
     * Set by sendFile2BrainD and cleared by sendPendingFirmware; a second sendFile2BrainD before
     * the screen asks for it replaces the first transfer.
     */
    private Runnable pendingFirmware;

    /**
     * Receives every link event from the TCP task. Success and failure are broadcast first and
     * then passed on, while the other events reach only the listener, and only when one is set.
     */
    private ConnectStateChangeCallback stateCallback = new ConnectStateChangeCallback() {
        @Override
        public void onStartConnect() {
            if (mListener != null) {
                mListener.onStartConnect();
            }
        }

        @Override
        public void onSuccess(int robotType, String ip) {
            sendBroadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS, ip);
            if (mListener != null) {
                mListener.onSuccess(robotType, ip);
            }
        }

        @Override
        public void onFailure(int code, String ip) {
            sendBroadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED, ip);
            if (mListener != null) {
                mListener.onFailure(code, ip);
            }
        }

        @Override
        public void onDiscontinue(int code) {
            if (mListener != null) {
                mListener.onDiscontinue(code);
            }
        }

        @Override
        public void onKeepLive(byte[] data) {
            if (mListener != null) {
                mListener.onKeepLive(data);
            }
        }
    };

    public static void initialize(Context context) {
        // Calling this again replaces the stored context; the TCP task gets the same stateCallback
        // object each time.
        getConnector().mContext = context;
        TCPAsyncTask.getAsyncTask().setConnectStateCallback(getConnector().stateCallback);
        context.startService(new Intent(context.getApplicationContext(), DalmeliaService.class));
    }

    public static DalmeliaConnector getConnector() {
        if (connector == null) {
            connector = new DalmeliaConnector();
        }
        return connector;
    }

    private DalmeliaConnector() {

    }

    public Context getContext() {
        return mContext;
    }

    public void setConnStateListener(ConnectStateChangeCallback listener) {
        mListener = listener;
    }

    public void addUdpListener(UDPAsyncTask.UDPResultCallback callback) {
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(callback);
    }

    public int getConnectedRobotType() {
        return GlobalConfig.BRAIN_TYPE;
    }

    public void disconnectAll() {
        TCPAsyncTask.getAsyncTask().disconnect();
        UDPAsyncTask.getAsyncTask().closeAllSocket();
    }

    public void setAutoReconnect(boolean autoReconnect) {
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(autoReconnect);
    }

    public void reconnect(String ip) {
        // Explicit reconnects also turn auto reconnect back on, so a later screen-on reconnect by
        // the scan task can retry this robot.
        setAutoReconnect(true);
        ScanQRAsyncTask.getAsyncTask().connect(ip);
    }

    /** 重连上次的机器人 */
    public void reconnect() {
        // With no robot found or connected yet, the scan task's IP is the empty string, and that
        // is what gets passed on.
        reconnect(ScanQRAsyncTask.getAsyncTask().getRobotIP());
    }

    /** 检查机器人固件是否有新版本（在主线程调用，新版本提示框经主线程弹出） */
    public void checkBrainDVersion(int type, String version) {
        VersionUpdator.getInstance(mContext).checkBrainDUpdate(type, version);
    }

    /**
     * 发送固件到机器人：打开升级中界面（1011），appType、format 即文件帧的第 10、11 字节，
     * 文件存到机器人的 /Dalmelia/Update/ 目录；结果以升级成功/失败广播通知界面（1012/1013）。
     * The transfer begins once screen 1011 is up (sendPendingFirmware), so its outcome finds the screen listening.
     */
    public void sendFile2BrainD(final int appType, final int format, final String path, final String name) {
        pendingFirmware = new Runnable() {
            @Override
            public void run() {
                sendFirmware(appType, format, path, name);
            }
        };
        Intent intent = new Intent(mContext, PreStartActivity.class);
        // NEW_TASK lets the start work even when the stored context is the application rather than
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Activity", 3);
        intent.putExtra("activity_action", 1011);
        mContext.startActivity(intent);
    }

    /** Called by screen 1011 once it is up: starts the transfer that sendFile2BrainD left, if any. */
    public void sendPendingFirmware() {
        Runnable send = pendingFirmware;
        // Cleared before running, so each parked transfer starts at most once even if the screen
        // calls this again.
        pendingFirmware = null;
        if (send != null) {
            send.run();
        }
    }

    private void sendFirmware(int appType, int format, String path, String name) {
        // appType and format are narrowed to bytes, so values above 127 keep only their low eight
        // bits; for example, 200 goes out as the byte 0xC8.
        TCPAsyncTask.getAsyncTask().sendFile2BrainD((byte) appType, (byte) format, path, "/Dalmelia/Update/" + name,
                new SendFileAsyncTask.SendFileCallBack() {
                    @Override
                    public void updateProgress(float percentage) {
                    }

                    @Override
                    public void onSuccess(byte[] msg) {
                        // Success needs reply bytes 5 and 6 to be A0 03. Any other reply, like a
                        // transfer failure, sends the upgrade-failed broadcast with no extras.
                        boolean ok = msg[5] == (byte) 0xA0 && msg[6] == 0x03;
                        ActivityUtils.sendBroadCast(mContext, ok ? ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS
                                : ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED, null);
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        LogMgr.e(">>>> firmware send failed: " + errorNo + " " + strMsg);
                        ActivityUtils.sendBroadCast(mContext, ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED, null);
                    }
                });
    }

    public void closeService() {
        mContext.stopService(new Intent(mContext, DalmeliaService.class));
    }

    private void sendBroadcast(String action, String ip) {
        Bundle bundle = new Bundle();
        bundle.putString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP, ip);
        // Both connect broadcasts carry the IP that was dialled, under BUNDLE_KEY_ROBOT_IP.
        ActivityUtils.sendBroadCast(mContext, action, bundle);
    }
}

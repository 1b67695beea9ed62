/*
 * Keeps one shared long link to a robot, with one background thread per connect call and every
 * state change posted to the main thread. linkSocket marks the current attempt: connect replaces
 * it, and a thread whose socket is no longer linkSocket stays silent. This is how disconnect and a
 * newer connect suppress reports from an older attempt. lose is the one place that closes a socket
 * and clears the link state, and its result decides whether a failure or discontinue is reported.
 * The robot address, type and versions found on connect live in GlobalConfig, where the file
 * senders read the IP.
 */
package com.dalmelia.apdemo.async;

import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP长连接: the robot sends a heartbeat frame (cmd1 40, cmd2 00, data: brain version byte, then
 * the STM32 version text) every second on TCP_LONG_LINKS_PORT; each one is answered with A0 40.
 * The first heartbeat makes the link; no heartbeat for HEARTBEAT_TIMEOUT ms or a closed socket
 * loses it. Codes: onFailure 1 = no connection; onDiscontinue 1 = socket closed, 2 = heartbeat
 * stopped.
 */
public class TCPAsyncTask {

    public static final int CMD_HEARTBEAT = GlobalConfig.CMMD_OX40;
    public static final int HEARTBEAT_TIMEOUT = 3000;
    private static TCPAsyncTask asyncTask;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectStateChangeCallback callback;
    private Socket linkSocket;
    /**
     * True from the first accepted heartbeat until lose clears it for the current socket.
     */
    private boolean keepLive = false;

    public static TCPAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new TCPAsyncTask();
        }
        return asyncTask;
    }

    private TCPAsyncTask() {

    }

    public void setConnectStateCallback(ConnectStateChangeCallback callback) {
        this.callback = callback;
    }

    public boolean getKeepLiveConnetState() {
        return keepLive;
    }

    public int getBrainVersion() {
        return GlobalConfig.BRAIN_VERSION;
    }

    public String getSTM32Version() {
        return GlobalConfig.STM32_VERSION;
    }

    public synchronized void connect(final String ip) {
        // Drops the old link first without a report; its thread then sees a different linkSocket
        // and ends quietly.
        disconnect();
        final Socket socket = new Socket();
        linkSocket = socket;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
            }
        });
        new Thread() {
            @Override
            public void run() {
                byte[] frame;
                try {
                    socket.connect(new InetSocketAddress(ip, GlobalConfig.TCP_LONG_LINKS_PORT), HEARTBEAT_TIMEOUT);
                    // Each read may wait at most HEARTBEAT_TIMEOUT ms; a longer silence throws
                    // SocketTimeoutException, which is reported as code 2 below.
                    socket.setSoTimeout(HEARTBEAT_TIMEOUT);
                    frame = DataProcess.readFrame(socket.getInputStream());
                    // The first frame must be a heartbeat; a null frame or any other command
                    // counts as a failed connect.
                    if (frame == null || frame[5] != CMD_HEARTBEAT) {
                        throw new IOException("no heartbeat");
                    }
                } catch (Exception e) {
                    LogMgr.e(">>>> tcp connect failed: " + e);
                    // A connect cancelled by disconnect or by a newer connect lands here too, but
                    // lose then returns false, so no onFailure is posted.
                    if (lose(socket)) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(1, ip);
                            }
                        });
                    }
                    return;
                }
                final int robotType = frame[4] & 0xFF;
                synchronized (TCPAsyncTask.this) {
                    // Rechecked under the lock so that a link replaced during the handshake does
                    // not overwrite the newer link's globals.
                    if (socket != linkSocket) {
                        return;
                    }
                    GlobalConfig.ROBOT_IP = ip;
                    GlobalConfig.BRAIN_TYPE = robotType;
                    GlobalConfig.BRAIN_VERSION = frame[10] & 0xFF;
                    // The version text runs from byte 11 up to the last two bytes and is decoded
                    // in the platform charset; a 20-byte frame gives 7 bytes of text.
                    GlobalConfig.STM32_VERSION = new String(frame, 11, frame.length - 13);
                    keepLive = true;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(robotType, ip);
                    }
                });
                int code = 1;
                try {
                    OutputStream out = socket.getOutputStream();
                    // readFrame returning null ends the loop with code 1, the same code a closed
                    // socket gets.
                    while (frame != null) {
                        out.write(DataProcess.buildProtocol(frame[4], (byte) GlobalConfig.CMMD_OXA0,
                                (byte) CMD_HEARTBEAT, null));
                        // The next read reassigns frame, so each posted callback gets its own
                        // frame through this copy of the reference.
                        final byte[] heartbeat = frame;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onKeepLive(heartbeat);
                            }
                        });
                        frame = DataProcess.readFrame(socket.getInputStream());
                    }
                } catch (java.net.SocketTimeoutException e) {
                    // This catch sits before the IOException one because SocketTimeoutException is
                    // a subclass; a timeout means the heartbeats stopped, so it gets code 2.
                    code = 2;
                } catch (IOException e) {
                    LogMgr.e(">>>> tcp link: " + e);
                }
                final int reason = code;
                if (lose(socket)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDiscontinue(reason);
                        }
                    });
                }
            }
        }.start();
    }

    /** 断开长连接, without reporting it */
    public synchronized void disconnect() {
        lose(linkSocket);
    }

    /** true when the socket was still the link (so the loss is to be reported) */
    private synchronized boolean lose(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The socket is closed even when it is stale, but only the current one clears the shared
        // state.
        if (socket == null || socket != linkSocket) {
            return false;
        }
        linkSocket = null;
        keepLive = false;
        GlobalConfig.ROBOT_IP = "";
        return true;
    }

    private void post(Runnable runnable) {
        if (callback != null) {
            // With no callback set, events are dropped rather than queued.
            mainHandler.post(runnable);
        }
    }

    public void sendFileMessage(byte b10, byte b11, String filePath, String serverPath,
                                SendFileAsyncTask.SendFileCallBack callBack) {
        // Targets GlobalConfig.ROBOT_IP, which is empty once the link has been lost.
        new SendFileAsyncTask(GlobalConfig.ROBOT_IP, b10, b11, filePath, serverPath, callBack).execute();
    }

    /** BrainD robots take the same file frames on TCP_FILE_PORT */
    public void sendFile2BrainD(byte b10, byte b11, String filePath, String serverPath,
                                SendFileAsyncTask.SendFileCallBack callBack) {
        sendFileMessage(b10, b11, filePath, serverPath, callBack);
    }
}

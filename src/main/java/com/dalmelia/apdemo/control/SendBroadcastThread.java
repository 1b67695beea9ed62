/*
 * Sends UDP datagrams to a host or the broadcast address and keeps a background receive thread per
 * local port, passing replies to UDPAsyncTask. A send either goes out once on a private Looper
 * thread, or through a retry loop. In that loop, message 3 on a main-looper HandlerUtils runs the
 * send on a thread pool every 2000 ms, until a reply sets receivedResponse or the count in time
 * runs out and failure is reported. Each SocketThread binds its port and registers the socket in
 * the shared set datagramSockets. It posts received packets to the main looper as message 1,
 * except camera-port packets, which it reports itself. The send methods poll until the Looper
 * thread publishes threadHandler, and closeAllSocket tears everything down and clears the
 * singleton.
 */
package com.dalmelia.apdemo.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reached as a lazily created singleton through getBroadcastThread, though the constructor is
 * public and each call to it starts another Looper thread and pool.
 */
public class SendBroadcastThread {

    /**
     * Cleared by closeAllSocket, so the next getBroadcastThread call creates a new instance with
     * its own Looper thread and pool.
     */
    private static SendBroadcastThread broadcastThread = null;
    /**
     * Send task of the current sendMsg call; each tick of message 3 hands this same task to the
     * executor again, and the next sendMsg replaces it.
     */
    private Runnable runnable;
    /**
     * Published by the Looper thread once its loop is prepared; it is null for a short while after
     * construction, which is why the send methods poll for it.
     */
    private Handler threadHandler;
    private Thread handlerThread;
    /**
     * Shared by both send paths; getSendSocket supplies one on an ephemeral local port when it is
     * missing or closed.
     */
    private DatagramSocket sendSocket;
    /**
     * Socket last found by getSocket for a requested receive port; removeSocket and sendMsg may
     * drop it.
     */
    private DatagramSocket receiveSocket;
    /**
     * Receive sockets registered by the SocketThreads; addSocket keeps at most one per local port.
     */
    private Set<DatagramSocket> datagramSockets;
    /**
     * Runs the send task for each retry tick; with an unbounded queue the pool never grows beyond
     * its two core threads.
     */
    private ThreadPoolExecutor executor;
    /**
     * Main-looper handler whose callback, installed in setHandler, dispatches message 1 (packet
     * received), 2 (failure) and 3 (retry tick).
     */
    HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());
    /**
     * Set by a matching reply or a camera packet and reset by each sendMsg; once true, the next
     * retry tick stops the loop.
     */
    private boolean receivedResponse;
    /**
     * One receive thread per port; stale entries are dropped lazily by getSocketThreadFromPool.
     */
    private List<SocketThread> mSocketThreadPool = new ArrayList<SocketThread>();

    public static SendBroadcastThread getBroadcastThread() {
        if (broadcastThread == null) {
            broadcastThread = new SendBroadcastThread();
        }
        return broadcastThread;
    }

    public SendBroadcastThread() {
        // The Looper must be prepared on the new thread itself, so threadHandler is set only after
        // that thread runs, not when start returns.
        handlerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                LogMgr.d(">>>>>>>>>> handlerThread looping");
                threadHandler = new Handler(Looper.myLooper());
                Looper.loop();
            }
        });

        handlerThread.start();

        // Installs the main-looper message callback before any send can post message 3.
        setHandler();
        datagramSockets = new HashSet<DatagramSocket>();
        executor = new ThreadPoolExecutor(2, 4, 3, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>());
    }

    /**
     * 获取发送socket,已关闭或不存在时新建
     */
    private DatagramSocket getSendSocket() {
        // The new socket is returned but not stored, so callers assign it to sendSocket
        // themselves; if creation fails, the old null or closed socket comes back and sendMsg
        // keeps polling.
        try {
            if (sendSocket == null
                    || sendSocket.isClosed()) {
                return new DatagramSocket();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return sendSocket;
    }

    private synchronized void getSocket(int receivePort, int timeout) {
        // A closed socket reports local port -1, so only open sockets match; a match only records
        // receiveSocket and starts no thread.
        for (DatagramSocket  datagramSocket : datagramSockets) {
            if (receivePort == datagramSocket.getLocalPort()) {
                receiveSocket = datagramSocket;
                return;
            }
        }
        // No registered socket on this port yet, so make sure a receive thread exists for it.
        setSocket(receivePort, timeout);
    }

    private synchronized void removeSocket(int receivePort) {
        try {
            // Only the cached receiveSocket is checked, not the other sockets in datagramSockets.
            if(receiveSocket != null && receiveSocket.getLocalPort() == receivePort){
                receiveSocket.disconnect();
                receiveSocket.close();
                datagramSockets.remove(receiveSocket);
                receiveSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建接收socket,并设置超时时间
     *
     * @param receivePort 接收端口
     * @param timeout
     * @return 绑定到接收端口的socket
     */
    private DatagramSocket createReceiveSocket(int receivePort, int timeout) throws SocketException {

        DatagramSocket datagramSocket = null;
        try {
            LogMgr.d(">>>>> initReceiveSocket receivePort = "+ receivePort);
            removeSocket(receivePort);

            // Created unbound so options can be set first; setReuseAddress only takes effect when
            // called before bind.
            datagramSocket = new DatagramSocket(null);

            /* 设置接收socket地址可重用*/
            datagramSocket.setReuseAddress(true);

            datagramSocket.setBroadcast(true);

            // Binds to the wildcard address on the given port, so datagrams sent to that port on
            // any local interface, broadcasts included, arrive here.
            datagramSocket.bind(new InetSocketAddress(receivePort));

            // A receive blocks at most 5000 ms and then throws SocketTimeoutException, which
            // SocketThread.run ignores before receiving again.
            datagramSocket.setSoTimeout(5000);

            LogMgr.d(">>>>> initReceiveSocket receivePort = "+ datagramSocket.isBound());

            return datagramSocket;
        } catch (SocketException e) {
            e.printStackTrace();
            LogMgr.d(">>>>> initReceiveSocket 出错");
            // Closing here keeps a half-configured socket from holding the port; the exception is
            // rethrown so doInitSocket sleeps and retries.
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            throw e;
        }
    }

    /**
     * 从缓存池中获取指定端口正在接收的线程,失效的线程移出缓存池
     * @param port
     */
    private SocketThread getSocketThreadFromPool(int port) {
        LogMgr.d(">>>> getSocketThreadFromPool init port = " + port);
        if (mSocketThreadPool == null
                || mSocketThreadPool.isEmpty()) {
            return null;
        }
        SocketThread socketThread = null;
        LogMgr.d(">>>> getSocketThreadFromPool size = " + mSocketThreadPool.size());
        // Removal waits until after the loop, because removing from an ArrayList during a for-each
        // throws ConcurrentModificationException; only the last stale thread found for the port is
        // removed.
        for (SocketThread thread: mSocketThreadPool) {
            LogMgr.d(">>>> getSocketThreadFromPool port = " + thread.getSocketPort());
            if (port == thread.getSocketPort()) {
                // A thread is reused only while its flag is set and it has not ended, for example
                // after an IOException ended its run method.
                if (thread.isReceivingData()
                        && thread.isAlive()) {
                    LogMgr.d(">>>> getSocketThreadFromPool exsit = " + thread.getSocketPort());
                    return thread;
                } else {
                    socketThread = thread;
                }
            }
        }
        if (socketThread != null) {
            mSocketThreadPool.remove(socketThread);
        }
        return null;
    }

    private void setSocket(int receivePort, int timeout) {
        try {
            SocketThread socketThread = getSocketThreadFromPool(receivePort);
            if (socketThread == null) {

                // The thread binds its socket itself, so the port may not be bound yet when this
                // returns.
                socketThread = new SocketThread(receivePort, timeout);

                mSocketThreadPool.add(socketThread);

                socketThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogMgr.e( "scoket创建出错：" + e);
        }
    }

    /**
     * 发送UDP消息（最多发送UDPAsyncTask.MAX_TIME次,等待响应结果）
     *
     * @param host
     * @param sendPort
     * @param receivePort
     * @param data
     */
    public void sendOnce(String host, int sendPort, int receivePort, byte[] data, int timeout) {
        // Retries through the message-3 loop for up to MAX_TIME sends, two seconds apart, and
        // reports failure if no reply arrives.
        sendMsg(host, sendPort, receivePort, data, UDPAsyncTask.MAX_TIME, timeout);
    }

    /**
     * 发送UDP消息(一直等待)
     *
     * @param host
     * @param sendPort
     * @param receivePort
     * @param data
     */
    public void sendMore(String host, int sendPort, int receivePort, byte[] data, int timeout) {
        LogMgr.d(">>>> sendMore data = " + Utils.bytesToString(data));
        // One send with no retry and no failure report; replies still come in through the port's
        // receive thread.
        receiveMoreMessage(host, sendPort, receivePort, data, timeout);
    }

    private void sendMsg(final String host, final int sendPort, int receivePort, final byte[] data, int time, final int timeout) {
        sendSocket = getSendSocket();
        // sendSocket is fetched again on each pass, so a failed socket creation is also retried
        // every 500 ms.
        while (threadHandler == null || sendSocket == null || handler == null) {   //等待handlerThread的Looper准备完成
            LogMgr.d("循环发送");
            sendSocket = getSendSocket();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        LogMgr.d("receiveSocket:" + receiveSocket);
        // A send to the broadcast port always drops the cached receive socket first.
        if (receiveSocket != null && sendPort == GlobalConfig.UDP_BROADCAST_PORT) {
            receiveSocket.close();
            receiveSocket = null;
        }

        // Must be reset before the first tick, or message 3 would stop at once because of a reply
        // to an earlier send.
        receivedResponse = false;

        // Starts or reuses the receive thread for receivePort before the first send is queued.
        receiveMoreMessage(receivePort, timeout);

        // Number of sends still allowed; message 3 decrements it once per tick.
        this.time = time;

        LogMgr.d("datagramSockets:" + datagramSockets.size());
        // Pending ticks of an earlier sendMsg are removed so that retry loop does not keep ticking
        // alongside this one.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.removeMessages(3);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogMgr.d("发送数据:" + Utils.bytesToString(data,  data.length));
                    InetAddress serverAddress;
                    // The broadcast host is built from GlobalConfig.QUADS with getByAddress, which
                    // does no name lookup; any other host goes through getByName, which may query
                    // DNS.
                    if (host.equals(GlobalConfig.BROADCAST_IP)) {
                        serverAddress = InetAddress.getByAddress(GlobalConfig.QUADS);
                    } else {
                        serverAddress = InetAddress.getByName(host);
                    }
                    LogMgr.d(">>>> WIFITEST: getHostAddress =" + serverAddress.getHostAddress() + " getHostName= "
                            + serverAddress.getHostName());
                    // The field is read at send time, so the next tick uses a socket that
                    // reInitSocket replaced after an earlier failure.
                    if (SendBroadcastThread.this.sendSocket != null) {
                        LogMgr.d(">>>> serverAddress:" + serverAddress + "  isBound= " + sendSocket.isBound()
                                + " isClosed = " + sendSocket.isClosed() + "  isConnected = " + sendSocket.isConnected());
                        DatagramPacket sendPacket = new DatagramPacket(data, data.length, serverAddress, sendPort);

                        SendBroadcastThread.this.sendSocket.send(sendPacket);
                        LogMgr.d("send:");
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错UnknownHostException：" + e);
                    reInitSocket();
                } catch (SocketException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错SocketException：" + e);
                    reInitSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错IOException：" + e);
                    reInitSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Replaces the shared send socket after a failure so the following tick sends from a
            // fresh one; if no new socket can be made, sendSocket stays null and later ticks skip
            // the send.
            private void reInitSocket() {
                try {
                    sendSocket.disconnect();
                    sendSocket.close();
                    sendSocket = null;
                    sendSocket = getSendSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The first tick is handled right away on the main looper and queues the first send; later
        // ticks follow every 2000 ms.
        handler.sendEmptyMessage(3);
    }

    /**
     * 一直等待接收UDP消息
     *
     * @param receivePort
     */
    public void receiveMore(String host, int sendPort, int receivePort, byte[] data, int timeout) {
        // Same one-shot send as sendMore, without its log line.
        receiveMoreMessage(host, sendPort, receivePort, data, timeout);
    }

    /**
     * 发送数据包，一直接受消息
     *
     * @param host 主机地址
     * @param sendPort 发送端口
     * @param data 发送的字节数据
     * @param receivePort 接收端口
     * @param timeout 超时时间
     */
    private void receiveMoreMessage(final String host, final int sendPort, int receivePort, final byte[] data, int timeout) {

        // Unlike sendMsg, this path does not wait for a non-null sendSocket; a failed creation
        // makes the posted send fail inside its catch blocks.
        sendSocket = getSendSocket();

        while (threadHandler == null) {   //等待handlerThread的Looper准备完成
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The receive thread is ensured before the send is posted, and receivedResponse and time
        // are left untouched, so a running retry loop goes on unchanged.
        receiveMoreMessage(receivePort,timeout);

        // Sends on the Looper thread, so one-shot sends run one after another in posting order.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogMgr.d("发送数据:" + Utils.bytesToString(data, data.length));
                    InetAddress serverAddress;
                    if (host.equals(GlobalConfig.BROADCAST_IP)) {
                        serverAddress = InetAddress.getByAddress(GlobalConfig.QUADS);
                    } else {
                        serverAddress = InetAddress.getByName(host);
                    }
                    LogMgr.e("serverAddress:" + serverAddress);
                    DatagramPacket sendPacket = new DatagramPacket(data, data.length, serverAddress, sendPort);

                    sendSocket.send(sendPacket);
                    LogMgr.d("send:");
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错UnknownHostException：" + e);
                } catch (SocketException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错SocketException：" + e);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错IOException：" + e);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错Exception：" + e);
                }
            }
        });
    }

    /**
     * 接收消息
     *
     * @param receivePort
     */
    private void receiveMoreMessage(int receivePort, int timeout) {
        // Sets the static flag in UDPAsyncTask before the receiver is looked up; closeAllSocket
        // clears it again.
        UDPAsyncTask.receivedResponse = true;
        getSocket(receivePort, timeout);
    }

    private synchronized void doProcessCamaraData(DatagramPacket datagramPacket) {
        // Stops a running retry loop; UDPAsyncTask is called on the receive thread and gets the
        // whole 1024-byte buffer from getData, not only the received length.
        receivedResponse = true;
        UDPAsyncTask.getAsyncTask().notifyOnSuccess(datagramPacket.getAddress(),
                datagramPacket.getPort(),
                datagramPacket.getData());
    }

    private synchronized void sendSuccess(DatagramPacket datagramPacket) {
        // Message 1 carries the packet to the main-looper callback, which parses or trims it
        // before notifying UDPAsyncTask.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = datagramPacket;
        handler.sendMessage(msg);
    }

    private void sendFailure(String content) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = content;
        handler.sendMessage(msg);
    }

    private int time;

    private void setHandler() {
        handler.setHandler(new HandlerUtils.IHandler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        DatagramPacket receivePacket = (DatagramPacket) msg.obj;
                        byte[] bs = receivePacket.getData();
                        // A frame starting with 0xAA 0x55 goes through DataProcess.getFullData,
                        // and only the byte 5 and 6 pairs tested below end a running retry loop;
                        // any other reply is passed on while retries continue.
                        if (bs[0] == (byte) 0xAA && bs[1] == 0x55) {
                            bs = DataProcess.getFullData(receivePacket.getData());// 获得一条完整数据
                            if ((bs[5] == (byte) 0xA0 && bs[6] == (byte) 0x04)
                                    || (bs[5] == (byte) 0xA0 && bs[6] == (byte) 0x00)
                                    || (bs[5] == (byte) 0xA0 && bs[6] == (byte)0XFF)) {
                                receivedResponse = true;
                            }
                        } else {
                            // Any other packet is cut to the first 60 bytes of its 1024-byte
                            // receive buffer, whatever its real length.
                            byte[] real_bs = new byte[60];
                            System.arraycopy(bs, 0, real_bs, 0, real_bs.length);
                            bs = real_bs;
                        }

                        UDPAsyncTask.getAsyncTask().notifyOnSuccess(receivePacket.getAddress(),
                                receivePacket.getPort(),
                                bs);
                        break;
                    case 2:
                        UDPAsyncTask.getAsyncTask().notifyOnFailure((String) msg.obj);
                        break;
                    case 3:
                        // Each tick runs one send on the executor and schedules the next tick 2000
                        // ms later. For example, time = 3 sends at 0 s, 2 s and 4 s, and the tick at
                        // 6 s reports failure unless a response has set receivedResponse first.
                        if (receivedResponse || threadHandler == null || time <= 0) {
                            handler.removeMessages(3);
                        } else {
                            LogMgr.d("#### sendEmptyMessageDelayed time = " + time);
                            executor.execute(runnable);
                            handler.sendEmptyMessageDelayed(3, 2000);
                        }
                        // time is decremented even on a tick that stops, so a tick arriving once
                        // time is already 0, for example after closeHandler(), still reports
                        // failure unless a response came.
                        time--;
                        if(time < 0 && !receivedResponse){
                            handler.removeMessages(3);
                            sendFailure("No response -- giving up.");
                        }
                        break;
                }
            }
        });
    }

    /**
     * Teardown runs on a new thread so the caller does not wait on the lock or on socket closes;
     * this method's own lock is held only while that thread starts.
     */
    public synchronized void closeAllSocket() {
        new Thread(){
            @Override
            public void run() {
                LogMgr.d("#### closeAllSocket start");
                UDPAsyncTask.receivedResponse = false;
                // Stops the retry ticks first so no further send is queued while sockets are being
                // closed.
                closeHandler();
                synchronized (SendBroadcastThread.this) {
                    // The threads are cancelled first, so that none rebinds a socket closed below.
                    if (mSocketThreadPool != null) {
                        for (SocketThread thread : mSocketThreadPool) {
                            if (thread != null
                                    && thread.isAlive()) {
                                thread.cancelReceiveData();
                            }
                        }
                        mSocketThreadPool.clear();
                    }
                    // Sockets already closed by their thread's cancelReceiveData are closed again
                    // here, which has no effect.
                    if (datagramSockets != null && datagramSockets.size() > 0) {
                        for (DatagramSocket socket : datagramSockets) {
                            if (socket != null) {
                                socket.disconnect();
                                socket.close();
                            }
                        }
                        datagramSockets.clear();
                    }
                }

                if (sendSocket != null) {
                    sendSocket.close();
                    sendSocket = null;
                }
                if (threadHandler != null) {
                    // Ends Looper.loop on the handler thread so that thread can finish; one-shot
                    // sends still queued there are dropped.
                    threadHandler.getLooper().quit();
                }
                // Lets the idle core threads end after the 3-second keep-alive; the pool itself is
                // not shut down.
                executor.allowCoreThreadTimeOut(true);

                // The next getBroadcastThread call then creates a new instance with its own Looper
                // thread and pool.
                broadcastThread = null;
                LogMgr.d("#### closeAllSocket end");
            }
        }.start();

    }

    /**
     * Only the socket is closed, not its SocketThread: the thread's blocked receive fails with
     * SocketException, and doInitSocket binds the port again.
     */
    public synchronized void closeSocket(int receivePort) {
        if (datagramSockets != null && datagramSockets.size() > 0) {
            DatagramSocket tempSocket = null;
            for (DatagramSocket datagramSocket : datagramSockets) {
                if (receivePort == datagramSocket.getLocalPort()) {
                    datagramSocket.disconnect();
                    datagramSocket.close();
                    tempSocket = datagramSocket;
                    // Stops at the first match; the socket is removed after the loop so the set is
                    // not changed while being iterated.
                    break;
                }
            }

            if (tempSocket != null) {
                datagramSockets.remove(tempSocket);
            }
        }
    }

    public synchronized void addSocket(DatagramSocket socket){
        DatagramSocket tempSocket = null;
        for (DatagramSocket datagramSocket : datagramSockets) {
            // DatagramSocket keeps identity equality, so two sockets on one port would both stay
            // in the set; an earlier one on this port is removed, without being closed, before the
            // new one is added.
            if(datagramSocket.getLocalPort() == socket.getLocalPort()) {
                tempSocket = datagramSocket;
                break;
            }
        }

        if (tempSocket != null) {
            datagramSockets.remove(tempSocket);
        }

        datagramSockets.add(socket);
    }

    public void closeHandler() {
        // Only the retry loop is stopped; receive threads and their sockets stay open.
        time = 0;
        if (handler != null) {
            handler.removeMessages(3);
        }
    }

    private void exit() {
        if(handlerThread!=null){
            handlerThread.interrupt();
            handlerThread = null;
        }
    }

    /**
     * Owns one receive socket on mPort: it binds with retries, loops on blocking receives and
     * rebinds after socket errors until cancelReceiveData clears its flag.
     */
    private class SocketThread extends Thread {
        /**
         * Checked by doInitSocket and by the receive loop; apart from an uncaught IOException,
         * clearing it is the only way run returns.
         */
        private boolean isKeepReceiveData = false;
        private DatagramSocket mReceiveSocket;
        private int mPort;
        private int mTimeout;
        public SocketThread(int port, int timeout) {
            mPort = port;
            mTimeout = timeout;
            isKeepReceiveData = true;
        }

        public int getSocketPort() {
            return mPort;
        }

        public boolean isReceivingData() {
            return isKeepReceiveData;
        }

        /**
         * Closing the socket makes a receive blocked in run throw SocketException; doInitSocket
         * then sees the cleared flag and does not rebind, so run returns.
         */
        public void cancelReceiveData() {
            try {
                isKeepReceiveData = false;
                if (mReceiveSocket != null) {
                    mReceiveSocket.disconnect();
                    mReceiveSocket.close();
                }
                mReceiveSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Retries once a second until a socket binds, for example while another socket still holds
         * the port, or until receiving is cancelled; a bound socket is registered through
         * addSocket so it can be found and closed by port.
         */
        private void doInitSocket() {
            int count = 0;
            boolean isInitSuccess = false;
            while ((!isInitSuccess || count < 5)
                    && isKeepReceiveData) {
                LogMgr.d(">>>>> receiveMessage doResetSocket:");
                count ++;
                try {
                    mReceiveSocket = createReceiveSocket(mPort, mTimeout);
                    if (mReceiveSocket != null) {
                        addSocket(mReceiveSocket);
                        break;
                    } else {
                        Thread.sleep(1000);
                    }
                } catch (SocketException e) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (InterruptedException e) {

                }
            }
        }

        DatagramPacket receivePacket = null;
        private DatagramPacket receiveMessage() throws IOException, SocketException {
            if (mReceiveSocket != null
                    && !mReceiveSocket.isClosed()) {
                try {
                    // A new buffer for each packet, because the packet object goes to the main
                    // looper and must not be overwritten by the next receive; datagrams longer
                    // than 1024 bytes are truncated.
                    byte[] receiveByte = new byte[1024];
                    receivePacket = new DatagramPacket(receiveByte,
                            receiveByte.length);

                    // Blocks until the 5000 ms timeout at most; a timeout throws
                    // SocketTimeoutException, a kind of InterruptedIOException, which run ignores.
                    mReceiveSocket.receive(receivePacket);
                    return receivePacket;
                } catch (Exception e) {
                    throw e;
                }
            }
            // Returns null when there is no open socket; run() then rebuilds it.
            return null;
        }

        @Override
        public void run() {
            try {
                LogMgr.d("开始循环:" + UDPAsyncTask.receivedResponse);
                LogMgr.d("datagramSockets.size():" + datagramSockets.size());
                // The first bind happens here on the receive thread, so setSocket does not wait
                // for the port to be ready.
                doInitSocket();
                // Each pass receives one packet or times out and then dispatches it; a timeout
                // simply leads to the next receive.
                while (isKeepReceiveData) {
                    DatagramPacket receivePacket = null;
                    try {
                        receivePacket = receiveMessage();
                    } catch (InterruptedIOException e) {
                    } catch (SocketException e) {
                        // A SocketException, such as one from a socket closed by closeSocket,
                        // leads to a rebind on the same port unless receiving was cancelled.
                        e.printStackTrace();
                        LogMgr.e(">>>>> receiveMessage 接收消息异常：" + e.getMessage());
                        doInitSocket();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        LogMgr.e(">>>>> receiveMessage 未知消息异常：" + e.getMessage());
                        doInitSocket();
                    }

                    if (receivePacket != null) {
                        if (receivePacket.getData().length > 0) {
                                // Packets from the camera port are handed to UDPAsyncTask
                                // directly on this receive thread. They skip the main-looper
                                // handler and the 60-byte trim, and they also stop the retry loop.
                                if (receivePacket.getPort() == GlobalConfig.UDP_PORT_TYPE_CAMERA) {
                                    doProcessCamaraData(receivePacket);
                                } else {
                                    // Parsed here only for logging; the raw packet goes to the
                                    // main looper, which parses it again.
                                    byte[] bs = DataProcess.getFullData(receivePacket.getData());
                                    if (bs != null && bs.length > 0) {
                                        LogMgr.d(">>>>> 接收到消息" + Utils.bytesToString(
                                                bs, bs.length));
                                    }
                                    sendSuccess(receivePacket);
                                }
                        } else {
                            sendFailure(">>>>> No response -- giving up.");
                            LogMgr.e("接收到消息为空");
                        }
                    } else {
                        LogMgr.e(">>>>> receiveMessage 没有接收到消息");
                        // A timeout leaves the socket open; a closed one is rebuilt as after a
                        // receive error.
                        if (mReceiveSocket == null || mReceiveSocket.isClosed()) {
                            doInitSocket();
                        }
                    }
                }

            } catch (IOException e) {
                // Ending here leaves the thread in mSocketThreadPool, but because it is no longer
                // alive, getSocketThreadFromPool drops it and a new thread is started on the next
                // request for this port.
                e.printStackTrace();
                LogMgr.e(">>>>> udp接收消息出错：" + e);
            }

        }
    }
}

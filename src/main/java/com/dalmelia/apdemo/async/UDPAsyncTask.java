/*
 * Sends protocol frames over UDP through the shared broadcast thread and passes replies and
 * failures on to registered listeners. Overloads fill in the broadcast address, default ports and
 * TIMEOUT, and the typed variants wrap the payload with DataProcess.buildProtocol. All paths end
 * in three senders: one-shot, receive-more and send-more. Each sender forwards only when the TCP
 * keep-alive link is up or the send port is the broadcast port; otherwise it reports a failure to
 * every listener. Replies come back through notifyOnSuccess, which routes camera-port data to the
 * single camera listener and all other data to the callback list.
 */
package com.dalmelia.apdemo.async;

import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UDPAsyncTask {

	/**
	 * Timeout in milliseconds that the overloads without a timeout argument hand to the broadcast
	 * thread.
	 */
	public static final int TIMEOUT = 2000;
	private static UDPAsyncTask asyncTask;
	public static int MAX_TIME = 15;
	public static boolean receivedResponse = false;
	// Copied on write, so a callback may add or remove callbacks, itself included, while they are
	// being notified, and other threads may do so too.
	private List<UDPResultCallback> callbacks = new CopyOnWriteArrayList<UDPResultCallback>();
	/**
	 * The single camera listener, kept apart from the list. It alone receives replies on the
	 * camera port, and it also receives every failure.
	 */
	private UDPResultCallback mCamaraListener;

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static UDPAsyncTask getAsyncTask() {
		if (asyncTask == null) {
			asyncTask = new UDPAsyncTask();
			return asyncTask;
		} else {
			return asyncTask;
		}
	}

	private UDPAsyncTask() {

	}

	public void sendOnceBroadcast(int portSend, int portReceive, byte[] DataSend) {
		sendOnceBroadcast(GlobalConfig.BROADCAST_IP, portSend, portReceive,
				DataSend);
	}

	public void sendOnceBroadcast(byte[] DataSend, int mainType, int firstType,
			int secondType) {
		sendOnceBroadcast(GlobalConfig.UDP_BROADCAST_PORT, GlobalConfig.UDP_CONTROL_PORT, DataSend, mainType, firstType, secondType);
	}

	public void sendOnceBroadcast(int portSend, int portReceive,
			byte[] DataSend, int mainType, int firstType, int secondType) {
		sendOnceBroadcast(GlobalConfig.BROADCAST_IP, portSend, portReceive,
				DataSend, mainType, firstType, secondType);
	}

	public void sendOnceBroadcast(String toIP, int portSend, int portReceive,
			byte[] DataSend, int mainType, int firstType, int secondType) {
		// Maps the caller's mainType to a robot type through RobotClass. If there is no mapping,
		// nothing is sent and only an error is logged; listeners hear nothing. The mapped value is
		// cast to byte, so only its low 8 bits reach the frame, for example 0x1A3 becomes 0xA3.
		RobotEnum braintype = RobotClass.getSendRobotType(mainType);
		LogMgr.d(">>>> sendOnceBroadcast braintype =" + mainType);
        if(null != braintype) {
            int type = braintype.getValue();
            LogMgr.d(">>>> sendOnceBroadcast mainType =" + type);
            byte[] data = DataProcess.buildProtocol((byte) type,
                    (byte) firstType, (byte) secondType, DataSend);
            LogMgr.d(">>>> sendOnceBroadcast bytesToSend =" + Utils.bytesToString(data));
            sendOnceBroadcast(toIP, portSend, portReceive, data);
        } else {
            LogMgr.e(">>>> sendOnceBroadcast brian type is null");
        }
	}

	public void sendOnceBroadcast(String toIP, int portSend, int portReceive,
			byte[] Data) {
		sendOnceBroadcast(toIP, portSend, portReceive, Data, TIMEOUT);
	}

	public void sendOnceBroadcast(String toIP, int portSend, int portReceive,
			byte[] Data, int timeout) {
		// The broadcast port is let through even without a TCP link, so broadcasts to it go out
		// before any robot is connected; every other port needs the keep-alive state.
		if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()
				|| GlobalConfig.UDP_BROADCAST_PORT == portSend) {
			SendBroadcastThread.getBroadcastThread().sendOnce(toIP, portSend,
					portReceive, Data, timeout);
		} else {
			LogMgr.e("没有和机器人建立连接，不能发送命令");
			// The failure reaches every list callback and then the camera listener.
			notifyOnFailure("没有和机器人建立连接，不能发送命令");
		}
	}

	/**
	 * 发送广播直接收多个回调结果
	 * 
	 * @param portSend
	 * @param portReceive
	 * @param DataSend
	 * @param mainType
	 * @param firstType
	 * @param secondType
	 */
	public void sendOnceReceiveMore(int portSend, int portReceive,
			byte[] DataSend, int mainType, int firstType, int secondType) {
		sendOnceReceiveMore(GlobalConfig.BROADCAST_IP, portSend, portReceive,
				DataSend, mainType, firstType, secondType);
	}

	/**
	 * 
	 * @param toIP
	 * @param portSend
	 * @param portReceive
	 * @param DataSend
	 * @param mainType
	 * @param firstType
	 * @param secondType
	 * @param timeout
	 *            ms 超时
	 */
	public void sendOnceReceiveMore(String toIP, int portSend,
			int portReceive, byte[] DataSend, int mainType, int firstType,
			int secondType, int timeout) {
		// Unlike sendOnceBroadcast, mainType is not mapped through RobotClass here; the raw value
		// is cast straight to byte.
		byte[] data = DataProcess.buildProtocol((byte) mainType,
				(byte) firstType, (byte) secondType, DataSend);
		sendOnceReceiveMore(toIP, portSend, portReceive, data, timeout);
	}

	public void sendOnceReceiveMore(String toIP, int portSend, int portReceive,
			byte[] DataSend, int mainType, int firstType, int secondType) {
		byte[] data = DataProcess.buildProtocol((byte) mainType,
				(byte) firstType, (byte) secondType, DataSend);
		sendOnceReceiveMore(toIP, portSend, portReceive, data);
	}

	public void sendOnceReceiveMore(String toIP, int portSend, int portReceive,
			byte[] Data) {
		sendOnceReceiveMore(toIP, portSend, portReceive, Data, TIMEOUT);
	}

	/**
	 * 直接调用此方法，可以发送多个点对点的请求，然后定时timeout,然后再去请求结果回调去查结果就行
	 *
	 * @param toIP
	 * @param portSend
	 * @param portReceive
	 * @param Data
	 * @param timeout
	 */
	public void sendOnceReceiveMore(String toIP, int portSend,
			int portReceive, byte[] Data, int timeout) {

		// Uses the same connection gate as sendOnceBroadcast but hands the frame to the broadcast
		// thread's receiveMore.
		if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()
				|| GlobalConfig.UDP_BROADCAST_PORT == portSend) {
			SendBroadcastThread.getBroadcastThread().receiveMore(toIP,
					portSend, portReceive, Data, timeout);
		} else {
			LogMgr.e("没有和机器人建立连接，不能发送命令");
			notifyOnFailure("没有和机器人建立连接，不能发送命令");
		}
	}

	/**
	 * 发送广播直接收多个回调结果
	 * 
	 * @param portSend
	 * @param portReceive
	 * @param DataSend
	 * @param mainType
	 * @param firstType
	 * @param secondType
	 */
	public void sendMore(byte[] DataSend, int portSend, int portReceive,
			int mainType, int firstType, int secondType) {
		sendMore(GlobalConfig.BROADCAST_IP, portSend, portReceive, DataSend,
				mainType, firstType, secondType);
	}

	/**
	 * 
	 * @param toIP
	 * @param portSend
	 * @param portReceive
	 * @param DataSend
	 * @param mainType
	 * @param firstType
	 * @param secondType
	 */
	public void sendMore(String toIP, int portSend, int portReceive,
			byte[] DataSend, int mainType, int firstType, int secondType) {
		// Here too the raw mainType goes into the frame without mapping.
		byte[] data = DataProcess.buildProtocol((byte) mainType,
				(byte) firstType, (byte) secondType, DataSend);
		sendMore(toIP, portSend, portReceive, data);
	}

	public void sendMore(String toIP, int portSend, int portReceive,
			byte[] Data) {
		sendMore(toIP, portSend, portReceive, Data, TIMEOUT);
	}

	public void sendMore(String toIP, int portSend, int portReceive,
			byte[] Data, int timeout) {

		// Uses the same connection gate, then hands the frame to the broadcast thread's sendMore.
		if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()
				|| GlobalConfig.UDP_BROADCAST_PORT == portSend) {
			SendBroadcastThread.getBroadcastThread().sendMore(toIP, portSend,
					portReceive, Data, timeout);
		} else {
			LogMgr.e("没有和机器人建立连接，不能发送命令");
			notifyOnFailure("没有和机器人建立连接，不能发送命令");
		}
	}

	/**
	 * Closes the broadcast thread's sockets and then empties the callback list; the camera
	 * listener is kept, because clear only touches the list.
	 */
	public void closeAllSocket() {
		SendBroadcastThread.getBroadcastThread().closeAllSocket();
		clear();
	}

	public void closeSocket(int receiversocketport) {
		SendBroadcastThread.getBroadcastThread().closeSocket(
				receiversocketport);
	}

	/**
	 * @deprecated 每次扫描二维码的结果会添加到callback的回调，会造成UDP消息接收的回调太多， 不建议使用，使用此类需注意调用removeScanQRCallBack
	 * @param callback
	 *            只作为扫描二维码的结果
	 */
	@Deprecated
	public synchronized void addScanQRCallBack(UDPResultCallback callback) {
		// Ignores null callbacks and duplicates. This shares the list with addUDPResultCallback,
		// so a callback added here also receives every non-camera UDP reply and every failure.
		if (callback != null && callbacks != null
				&& !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}
	
	
	/**
	 * Replaces any earlier camera listener rather than adding to it; passing null removes it.
	 */
	public void addCamaraResultCallback(UDPResultCallback callback){
		this.mCamaraListener = callback;
	}

	/**
	 * 主要作为UDP消息接收回调
	 * 
	 * @param callback
	 */
	public synchronized void addUDPResultCallback(UDPResultCallback callback) {
		LogMgr.d(">>>> addUDPResultCallback called");
		if (callback != null && callbacks != null
				&& !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/**
	 * @deprecated 每次扫描二维码的结果会添加到callback的回调，会造成UDP消息接收的回调太多， 不建议使用，使用此类需注意调用removeScanQRCallBack
	 * @param callback
	 *            扫描结果回调
	 */
	@Deprecated
	public synchronized void removeScanQRCallBack(UDPResultCallback callback) {
		// Removing a callback that was never added leaves the list unchanged.
		if (callback != null && callbacks != null && callbacks.size() > 0) {
			callbacks.remove(callback);
		}
	}

	/**
	 * 主要作为UDP消息接收回调
	 * 
	 * @param callback
	 */
	public synchronized void removeUDPResultCallback(UDPResultCallback callback) {
		if (callback != null && callbacks != null && callbacks.size() > 0) {
			callbacks.remove(callback);
		}
	}

	/**
	 * Empties only the list; the camera listener stays registered.
	 */
	public void clear() {
		if (callbacks != null) {
			callbacks.clear();
		}
	}

	public interface UDPResultCallback {
		public void onSuccess(InetAddress ip, int port, byte[] result);

		/**
		 * 表示没有机器人连接
		 */
		public void onFailure(String msg);
	}

	public void notifyOnSuccess(InetAddress ip, int port, byte[] result) {
		// Returns early when no list callback and no camera listener are registered.
		if ((callbacks == null || callbacks.size() == 0) && mCamaraListener == null) {
			return;
		}
		
		// Camera-port data stops here even when the camera listener is null, so list callbacks
		// never see that port.
		if (port == GlobalConfig.UDP_PORT_TYPE_CAMERA) {
			if (mCamaraListener != null) {
				mCamaraListener.onSuccess(ip, port, result);
			}
			// 40004端口的数据只交给摄像头回调
			return;
		}
		
		// The loop walks a snapshot of the list, so a callback added during notification is not
		// called until the next reply.
		for (UDPResultCallback callback : callbacks) {
			callback.onSuccess(ip, port, result);
		}
		
	}

	public void notifyOnFailure(String msg) {
		if ((callbacks == null || callbacks.size() == 0) && mCamaraListener == null) {
			return;
		}
		// List callbacks are notified first and the camera listener last.
		for (UDPResultCallback callback : callbacks) {
			callback.onFailure(msg);
		}
		
		if (mCamaraListener != null) {
			mCamaraListener.onFailure(msg);
		}
	}
}

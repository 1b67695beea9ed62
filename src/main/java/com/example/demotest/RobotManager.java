/*
 * Static bridge between a Unity scene and the robot connection library: Unity calls these methods
 * to connect, scan a QR code, send UDP commands, push files and open login screens, and results go
 * back to the GameRoot object through UnityPlayer.UnitySendMessage. Init must run first, since it
 * stores the context and asset manager later calls use and registers the connection-state
 * callback. That callback reports connect, failure, disconnect and keep-alive events under
 * OnConnect and, once connected, registers a UDP listener that relays control-port datagrams as
 * Base64 under OnUdpMsg. File transfers report progress and outcome under OnSendFile.
 */
package com.example.demotest;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.dialogdemo.ShowDialog;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Locale;

public class RobotManager {
	public static Context _robotContext = null;
    public static String returnAction = "";
    public static int robotType = 0;
    /**
     * Activity used by Return and the login screens; nothing in this class assigns it, so it has
     * to be set before those calls.
     */
    public static Activity mIns = null;
    /**
     * Optional address for ReConnect, which clears it after each use.
     */
    public static String IP = null;
    public static LoginUtils loginUtils = new LoginUtils();
    protected static AssetManager assetManager;
	
	public static void Init(Context context){
    	assetManager = context.getAssets();
        _robotContext = context; 
        
        // The connector is initialized before getConnector is used to attach the state listener.
        DalmeliaConnector.initialize(_robotContext);
        DalmeliaConnector.getConnector().setConnStateListener(callBack);

    }

	public static int getBrainVersion(){
		return TCPAsyncTask.getAsyncTask().getBrainVersion();
	}
	
	public static String getStm32Version(){
		return TCPAsyncTask.getAsyncTask().getSTM32Version();
	}
	public static void ShowUpgradeDialog(String inorout) {
		ShowDialog.getDialog().loadVersion(_robotContext, inorout);
	}
	
	public static void Scan(int type,int smsType,String ver) {
		ScanQRAsyncTask.getAsyncTask().setType(type);
		ScanQRAsyncTask.getAsyncTask().startScan(smsType, ver);
	}
	
	public static void Send(int id,byte sms_type,byte type,byte[] data){
		// The control port is used for both the local and the remote side, to the IP found by the QR
		// scan.
		UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), GlobalConfig.UDP_CONTROL_PORT, GlobalConfig.UDP_CONTROL_PORT, data, id, sms_type, type);
	}
	
	public static void SendBytes(byte[] data){
		// Goes to the same robot IP and control port as Send, but through sendOnceBroadcast and
		// without the id and type fields.
		UDPAsyncTask.getAsyncTask().sendOnceBroadcast(ScanQRAsyncTask.getAsyncTask().getRobotIP(), GlobalConfig.UDP_CONTROL_PORT, GlobalConfig.UDP_CONTROL_PORT, data);
	}
	
	
	public static String GetRobotIP(){
		return ScanQRAsyncTask.getAsyncTask().getRobotIP();
	}
	
	static SendFileAsyncTask.SendFileCallBack tcpCallBack = new SendFileAsyncTask.SendFileCallBack() {
		@Override
		public void updateProgress(float percentage) {
			UnityPlayer.UnitySendMessage("GameRoot", "OnSendFile", "Process:"+percentage);
		}
		
		@Override
		public void onSuccess(byte[] msg) {
			// The reply counts as success only when byte 5 is 0xA0 and byte 6 is 0x03; any other
			// reply is reported as Error, and one shorter than seven bytes throws
			// ArrayIndexOutOfBoundsException.
			if (msg[5] == (byte) 0xA0 && msg[6] == 0x03) {
				UnityPlayer.UnitySendMessage("GameRoot", "OnSendFile", "Success");
			} else {
				UnityPlayer.UnitySendMessage("GameRoot", "OnSendFile", "Error");
			} 		
		}
		
		@Override
		public void onFailure(int errorNo, String strMsg) {
			UnityPlayer.UnitySendMessage("GameRoot", "OnSendFile", "Failed:"+strMsg);
		}
	};
	

	// 发送文件到机器人的 /Dalmelia/Debug 目录，部分机型走 BrainD 通道
		public static void StartSendFile(byte byte10, byte byte11,
										 String fileKey, String filePath) {
			// This check reads GlobalConfig.ROBOT_IP, not the QR-scan IP that Send uses.
			if (GlobalConfig.ROBOT_IP.isEmpty()) {
				UnityPlayer.UnitySendMessage("GameRoot", "OnSendFile", "Failed:NoIP");
			} else {
				File file = new File(filePath);
				// Only the file's name is kept, so /sdcard/logs/a.txt goes to
				// /Dalmelia/Debug/a.txt.
				String serverPath = "/Dalmelia/Debug" + "/" + file.getName();
				// Only BrainD robot types send over the BrainD file channel. Every other type uses
				// sendFileMessage. Both paths write to the same server path.
				if(RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
					TCPAsyncTask.getAsyncTask().sendFile2BrainD(byte10,
							byte11, filePath, serverPath, tcpCallBack);
				} else {
					TCPAsyncTask.getAsyncTask().sendFileMessage(byte10,
							byte11, filePath, serverPath, tcpCallBack);
				}	
			} 
		}
	
	private static byte[] readtextbytes(InputStream is) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len=0;
		byte buf[] = new byte[2048];
		try {
			// Copies in 2048-byte chunks; on an IOException the bytes read so far are returned and
			// the error is ignored.
			while ((len=is.read(buf)) != -1) {
				bos.write(buf,0,len);
			}
			bos.close();
			is.close();
		}
		catch (IOException e) {
		}
		return bos.toByteArray();
	}
  
      
    public static byte[] LoadAsset(String tex) {
    	InputStream is = null;
        try {
            is = assetManager.open(tex);

        } catch (IOException e) {
            Log.v("unity",e.getMessage());
            // An asset that cannot be opened yields null rather than an empty array, so callers
            // must check for it.
            return null;
        }

    	return readtextbytes(is);    	
    }
    
    private static int i = 10;
	
	public static String getLocalLanguage() {
       Locale l = Locale.getDefault();
       String language = l.getLanguage();
       String country = l.getCountry().toLowerCase();
       // Any Chinese locale whose country is not cn, including one with an empty country, maps to
       // zh-TW.
       if ("zh".equals(language)) {
          if ("cn".equals(country)) {
             language = "zh-CN";
          } else {
             language = "zh-TW";
          }
       } else if ("pt".equals(language)) {
          if ("br".equals(country)) {
             language = "pt-BR";
          } else if ("pt".equals(country)) {
             language = "pt-PT";
          }
       }
       return language;
    }
    
	public static boolean canReturn(){
        // Any value other than the empty string, including null, counts as returnable.
        return !"".equals(returnAction);
	}
	
	
	public static void Return(){
        if(returnAction != null && !returnAction.equals("")){
            // Each step has its own catch so the task is still moved to the back if closing the
            // scan throws; a null mIns ends in a caught NullPointerException.
            try {
            	ScanQRAsyncTask.getAsyncTask().closeScan();
            } catch (Exception e) {
            }
            
            try {
				mIns.moveTaskToBack(true);
            } catch (Exception e) {
            }
            
        }
	}


    public static String getVersion() {
            
        String version = "0.0.0.0";

        try {
            PackageManager pm = _robotContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(_robotContext.getPackageName(), 0);
            version = pi.versionName;
            // A null or empty versionName, like any lookup failure, leaves the placeholder
            // 0.0.0.0.
            if (version == null || version.length() <= 0) {
                version = "0.0.0.0";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return version;
    }


    private static ConnectStateChangeCallback callBack = new ConnectStateChangeCallback() {

        @Override
        public void onStartConnect() {
        }

        @Override
        public void onSuccess(int r,String ip) {
            Log.e("LIU",""+DalmeliaConnector.getConnector().getConnectedRobotType());
            // Unity receives the fixed text OnConnect,success,111, while the connected robot type
            // only goes to the log.
            UnityPlayer.UnitySendMessage("GameRoot", "OnConnect", "OnConnect,success,111");
            
            //设置UDP 信息回调
            DalmeliaConnector.getConnector().addUdpListener(udpCallBack);
        }

        // One listener for every connect, so a reconnect does not forward each message twice.
        private final UDPAsyncTask.UDPResultCallback udpCallBack = new UDPAsyncTask.UDPResultCallback() {

                @Override
                public void onSuccess(InetAddress remoteAddress, int remotePort, byte[] b) {
                    switch(remotePort) {
                    case GlobalConfig.UDP_CONTROL_PORT:
                        // Only datagrams from the control port are forwarded. They are Base64-encoded
                        // because UnitySendMessage carries strings only.
                        String str9999Data = Base64.encodeToString(b,Base64.DEFAULT);
                        UnityPlayer.UnitySendMessage("GameRoot", "OnUdpMsg", str9999Data);
                        break;
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    // Every UDP failure reaches Unity as the fixed string OnUdpFail, without the
                    // error text.
                    UnityPlayer.UnitySendMessage("GameRoot", "OnUdpMsg", "OnUdpFail");
                }
        };

        @Override
        public void onFailure(int r,String ip) {
            UnityPlayer.UnitySendMessage("GameRoot", "OnConnect", "OnConnect,fail");
        }

        @Override
        public void onDiscontinue(int r) {
            UnityPlayer.UnitySendMessage("GameRoot", "OnConnect", "OnConnect,disconnect");
        }
        
        @Override
        public void onKeepLive(byte[] data) {
            // Unity has to match the prefix exactly as written here, OnKeeyLive, followed by the
            // Base64 keep-alive bytes.
            UnityPlayer.UnitySendMessage("GameRoot", "OnConnect", "OnKeeyLive,"+Base64.encodeToString(data, Base64.DEFAULT));
        }

    };
    
    public static void CloseAllSocket(){
        DalmeliaConnector.getConnector().disconnectAll();
    }

    public static void DisconnectAll(){
        // Unlike CloseAllSocket, this turns auto-reconnect off before closing every connection.
        DalmeliaConnector.getConnector().setAutoReconnect(false);
        DalmeliaConnector.getConnector().disconnectAll();
    }

    public static void ReConnect(){
        if(IP != null && IP.length() > 0){
            DalmeliaConnector.getConnector().reconnect(IP);
        } else {
            DalmeliaConnector.getConnector().reconnect();
        }
        // Cleared after every call, so the next ReConnect uses the argument-less reconnect unless
        // IP is set again.
        IP = null;
    }
    
    public static void CheckStmVersion(){
        // Passes the connected robot type together with the STM32 version held by the TCP task.
        DalmeliaConnector.getConnector().checkBrainDVersion(DalmeliaConnector.getConnector().getConnectedRobotType(), TCPAsyncTask.getAsyncTask().getSTM32Version());
    }
    
    public static int getRobotType(){
        return DalmeliaConnector.getConnector().getConnectedRobotType();
    }
    
    public static void GotoUserLogin(String regSource,String version,String mobKey,String mobSecrect){		
		// Forwards the caller's regSource and version; the two "1" arguments and the 10 are fixed
		// values.
		LoginUtils.gotoLoginActivity(mIns, "1", "1", regSource, version, 10);
    }
    
    public static void GotoUserCentre(String regSource,String version){		
    	LoginUtils.gotoCenterActivity(mIns, "1", "1", regSource, version);
    }
    
    public static void SendRobotInfo(String type,String sn){
    	LoginUtils.uploadRobotInfo(_robotContext, type, sn);
    }
}

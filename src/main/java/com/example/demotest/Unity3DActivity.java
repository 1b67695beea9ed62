/*
 * Unity host activity that keeps the shared RobotManager state in step with how it was launched
 * and with its lifecycle. onCreate and onNewIntent record this instance and a return action; a
 * deep-link URI also sets the robot type and IP. Return later opens that action as a VIEW intent.
 * onPause marks a pause so the next onResume reconnects, and onStop closes all sockets when the
 * process is not in the foreground or the screen is off. UDP results reach the Unity object
 * "GameRoot" as Base64 text or a failure marker.
 */
package com.example.demotest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.interfaced.MessageUpdateTest;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.InetAddress;
import java.util.List;

public class Unity3DActivity extends UnityPlayerActivity implements MessageUpdateTest {
	
	private Context mContext;
	
	/**
	 * Set in onPause and cleared in onResume, so a reconnect happens only on a resume that follows
	 * a pause, not on the first resume after creation.
	 */
	private boolean bPause = false;
	public boolean isQuit = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Intent intent = getIntent();
		// Reset before the extra is read so a missing "action" leaves an empty string, which
		// Return treats as nothing to open.
		RobotManager.returnAction = "";
		if( intent != null ){
			String action = intent.getStringExtra("action");
			if(action != null) {
				RobotManager.returnAction = action;
			}
			
		}
		RobotManager.mIns  = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		if(bPause) {
			RobotManager.ReConnect();
		}
		bPause = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		bPause = true;
	}

	@Override
	protected void onDestroy() {
		// The service is closed before the process is killed, because killing its own process ends
		// it and the remaining calls, including super.onDestroy, may never run.
		DalmeliaConnector.getConnector().closeService();
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Close sockets when the app is in the background or the screen is off
		if(!isRunningForeground()) {
			
			try {
				RobotManager.CloseAllSocket();
			}catch(Exception e) {
				
			}
        } else {        	
        	PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE); 
    		boolean isScreenOn = pm.isScreenOn();
    		if(!isScreenOn) {
    			try {
    				RobotManager.CloseAllSocket();
    			}catch(Exception e) {
    				
    			}
    		}
        }
	}
	
	
	/**
	 * Scans the running app processes for one with foreground importance whose name equals this
	 * app's process name, and returns false when none matches.
	 */
	public boolean isRunningForeground () {  
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos  
                = activityManager.getRunningAppProcesses();   
        // 枚举进程  
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {  
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
                if (appProcessInfo.processName.equals(getApplicationInfo().processName)) {  
                    return true;  
                }  
            }  
        }
        return false;  
    } 

	public static LoginUtils loginUtils = new LoginUtils();

	@SuppressWarnings("deprecation")
	@Override
	protected void onNewIntent(Intent intent) {
		RobotManager.mIns = this;
		RobotManager.returnAction = "";
		Uri uri = intent.getData();
		if(uri != null) {
	    	RobotManager.returnAction = uri.getHost() + "://";
	    	
	    	try {
	    		String type = uri.getQueryParameter("type");
				// A missing or non-numeric type throws inside parseInt, and the swallowed
				// exception leaves the previous robotType unchanged.
				RobotManager.robotType = Integer.parseInt(type);
				
			} catch(Exception e) { 
				
			}
	    	
	    	try {
	    		String ip = uri.getQueryParameter("ip");
				// An absent or empty ip parameter keeps the previous IP rather than clearing it.
				if(ip != null && ip.length() > 0) {
					RobotManager.IP = ip;
				}
			} catch(Exception e) { 
				
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 20 && data != null) {
			data.getStringExtra("loginState");
		}
	}
	
	public void Return() {
		if(RobotManager.returnAction == null || RobotManager.returnAction.equals("")) {
			return;
		}
		try {
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RobotManager.returnAction));
			startActivity(intent);
		}catch(Exception e) {
			
		}
	}
	
	UDPAsyncTask.UDPResultCallback udpCallBack = new UDPAsyncTask.UDPResultCallback() {
		
		
		@Override
		public void onSuccess(InetAddress inetAddress, int port, byte[] result) {
			// The raw bytes are Base64-encoded because UnitySendMessage carries only a string
			// parameter.
			UnityPlayer.UnitySendMessage("GameRoot", "OnUdpMsg", Base64.encodeToString(result, Base64.DEFAULT));
		}
		
		@Override
		public void onFailure(String msg) {
			UnityPlayer.UnitySendMessage("GameRoot", "OnUdpMsg", "OnUdpFail");
		}
	};
	
	@Override
	public void updateData(String result) {
		
	}
}

/*
 * Checks a web service for newer firmware for the connected robot, downloads it, and offers to
 * send it to the robot. checkBrainDUpdate records the robot type and starts a background thread
 * that queries the service with the series name and version. When the reply names a file, a
 * DownLoadTask fetches it. If the TCP link is still up when the download finishes, its callback
 * posts the saved path to a Handler, and the Handler shows the confirm dialog. Confirming sends
 * the file with app-type and format codes derived from the stored robot type.
 */
package com.dalmelia.apdemo.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.download.DownLoadTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Parse;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.BaseDialog;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VersionUpdator {
	
	private static VersionUpdator instance = null;
	private Context mContext;
	/**
	 * Reset to true by every checkBrainDUpdate call and cleared as soon as a query thread starts,
	 * so each call starts at most one request. The dialog buttons also clear it.
	 */
	private boolean isCheckUpdate = true;

	/**
	 * Robot type from the latest check. getAppType and getFormat read it when the user confirms,
	 * so a later check for another type changes the codes an open dialog will use.
	 */
	private int robotType = 0;

	private BaseDialog updateDialog;

	/**
	 * Bound to the looper of the thread that creates the instance; message 0 carries the
	 * downloaded path, so the dialog is built on that thread.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String savePath = (String) msg.obj;
				showStm32UpdateNotifyDialog(savePath);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Progress is ignored and errors are only logged; only onSuccess can lead to a dialog.
	 */
	private DownloadEventCallback downloadEventCallback = new DownloadEventCallback() {

		@Override
		public void onStart() {
			LogMgr.d("#### VersionUpdator:DownloadEventCallback : onStart()");
		}

		@Override
		public void onProgress(int itemlen) {

		}

		@Override
		public void onError(int errcode) {
			LogMgr.d("#### VersionUpdator:DownloadEventCallback onError code = "
					+ errcode);
		}

		@Override
		public void onSuccess(String path) {
			// 下载成功后，若仍与机器人连接，则弹出升级提示框
			LogMgr.d("#### VersionUpdator:DownloadEventCallback onSuccess() path = "
					+ path);
			// The link is checked when the download completes; if it has dropped by then, the file
			// is not offered.
			if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
				mHandler.sendMessage(mHandler.obtainMessage(0, path));
			}
		}
	};

	private VersionUpdator(Context context) {
		this.mContext = context;
	}

	/**
	 * Keeps the context from the first call; contexts passed later are ignored.
	 */
	public static VersionUpdator getInstance(Context context) {
		if (null == instance) {
			instance = new VersionUpdator(context);
		}

		return instance;
	}

	public void checkBrainDUpdate(int type, String version) {
		isCheckUpdate = true; // init 
		this.robotType = type;
		// Only BrainD robots are checked. Other types still update robotType and reset the flag
		// but start no request.
		if (RobotClass.isBranDRobot(type)) {
			checkUpdate(getRobotName(type), version);
		}
	}

	private void checkUpdate(final String robotName, final String version) {
		// The flag is cleared before the thread starts, so a second checkUpdate in the same cycle
		// is skipped.
		if (isCheckUpdate) {
			isCheckUpdate = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String update_url = "https://admin.robotstore.example:81/api/stm/?series="
							+ robotName + "&verName=" + version;
					LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc url = "
							+ update_url);
					HttpGet httpRequest = new HttpGet(update_url);
					HttpClient httpClient = new DefaultHttpClient();
					try {
						HttpResponse httpResponse = httpClient
								.execute(httpRequest);
						// A status other than 200 ends the check without logging or retrying.
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							String jsonResult = EntityUtils.toString(
									httpResponse.getEntity(), "UTF-8");
							JSONObject paramjson = new JSONObject(jsonResult);
							// optBoolean yields false when "code" is missing or not a boolean.
							// True is treated as a request error; false continues to the data.
							boolean codeBool = paramjson.optBoolean("code");
							LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc codeBool = "
									+ codeBool);
							if (codeBool) {
								Log.e("errordata", "获取数据请求错误");
							} else {

								// 数据请求成功
								JSONObject maps = paramjson
										.optJSONObject("data");
								if (maps != null) {

									// 获取参数
									String fileName = Parse.getInstance()
											.isNull(maps.get("FileName"));
									String code = Parse.getInstance().isNull(
											maps.get("code"));
									Parse.getInstance()
											.isNull(maps.get("verName"));
									Parse.getInstance()
											.isNull(maps.get("FileLen"));
									// The CRC is handed to DownLoadTask along with the URL and
									// file name.
									long fileCrc = Parse.getInstance()
											.parseLong(maps.get("FileCrc"));

									Log.e("errordata", "获取数据请求成功");
									LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc code = "
											+ code);
									// 存在有效数据
									if (code.equals("1")) {

										String downloadUrl = "https://file.robotstore.example:81/stmfile/"
												+ fileName;
										LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc downloadUtl = "
												+ downloadUrl);
										DownLoadTask downLoadTask = new DownLoadTask(
												mContext, downloadUrl,
												fileName, fileCrc);
										downLoadTask
												.setDownloadListener(downloadEventCallback);
										downLoadTask.start();

									}

								}
							}
						}
					} catch (Exception e) {
						// Any failure in the request, parsing or download setup ends the check
						// without telling the user.
						e.printStackTrace();

					} finally {
						// Releases the connection, whether or not the reply was read.
						httpClient.getConnectionManager().shutdown();
					}

				}
			}).start();
		}
	}

	public void showStm32UpdateNotifyDialog(final String path) {
		
		LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc path= " + path);

		// A new dialog is built only when none is showing, so a download that completes while the
		// dialog is open is not offered.
		if (null == updateDialog || !updateDialog.isShowing()) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View viewdialog = inflater.inflate(Utils
					.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), null);
			updateDialog = new BaseDialog(mContext);
			updateDialog.setContentView(viewdialog);
			updateDialog.show();
			updateDialog.setCanceledOnTouchOutside(false);
			TextView tv_cancel = (TextView) viewdialog.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
			TextView tv_submit = (TextView) viewdialog.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));

			tv_submit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is closed first; if the file is gone by then, nothing is sent.
					updateDialog.destroy();
					File updateFile = new File(path);
					if (updateFile.exists()) {
						DalmeliaConnector
								.getConnector()
								.sendFile2BrainD(getAppType(), getFormat(), path, updateFile.getName());
						isCheckUpdate = false;
					}
				}
			});

			tv_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isCheckUpdate = false;
					updateDialog.destroy();
				}
			});
		}
	}

	public void closeStm32UpdateDialog() {
		if (null != updateDialog && updateDialog.isShowing()) {
			updateDialog.destroy();
		}
	}

	private String getRobotName(int type) {
		// C-series robots use the series name "C0"; all others use their RobotEnum name.
		return RobotClass.isCBranDRobot(type) ? "C0" : RobotEnum.getRobotType(type).getName();
	}

	/**
	 * For example, a stored type equal to S1's value yields 20; a C-series type or any unlisted
	 * type keeps the default 10.
	 */
	private int getAppType() {
		int apptype = 10;
		if (!RobotClass.isCBranDRobot(robotType)) {
			if (robotType == RobotEnum.M0.getValue()) {
				apptype = 14;
			} else if (robotType == RobotEnum.M1_1.getValue()) {
				apptype = 18;
			} else if (robotType == RobotEnum.M2_1.getValue()) {
				apptype = 19;
			} else if (robotType == RobotEnum.S0.getValue()) {
				apptype = 15;
			} else if (robotType == RobotEnum.S1.getValue()) {
				apptype = 20;
			} else if (robotType == RobotEnum.S2.getValue()) {
				apptype = 21;
			}
		}
		return apptype;
	}

	/**
	 * Follows the same pattern as getAppType: S1 yields 11, and C-series or unlisted types keep
	 * the default 3.
	 */
	private int getFormat() {
		int format = 3;

		if (!RobotClass.isCBranDRobot(robotType)) {
			if (robotType == RobotEnum.M0.getValue()) {
				format = 5;
			} else if (robotType == RobotEnum.M1_1.getValue()) {
				format = 9;
			} else if (robotType == RobotEnum.M2_1.getValue()) {
				format = 10;
			} else if (robotType == RobotEnum.S0.getValue()) {
				format = 6;
			} else if (robotType == RobotEnum.S1.getValue()) {
				format = 11;
			} else if (robotType == RobotEnum.S2.getValue()) {
				format = 12;
			}
		}

		return format;
	}
}

/*
 * Downloads an APK over HTTP on its own thread into Android/data/Dalmelia on external storage. It
 * reports whole-percent progress in notification id 1 and, once the download is complete, opens
 * the package installer on the file. The constructor prepares the target file, the notification
 * title and a 0% notification, and run does the copy. Other threads poll isFinished or getApkFile
 * and stop the copy with interuptThread, through volatile flags. Errors are logged, not rethrown,
 * so a failed run leaves isFinished false.
 */
package com.dalmelia.apdemo.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownFileThread extends Thread {

	public static final String TAG = "DownFileThread";

	private Context context;
	private String urlStr;
	private String apkName;
	private String notifyStr;

	private File apkFile;

	volatile boolean isFinished;
	volatile boolean interupted = false;

	public NotificationManager mNotificationManager;
	public Notification notifation;

	public DownFileThread(Context context, String urlStr, String apkName) {
		this.context = context;
		this.urlStr = urlStr;
		this.apkName = apkName;
		notifyStr = "Dalmelia Scratch";
		// The title is picked by substring checks on apkName in this order; the first match wins,
		// else the default stays.
		if (apkName.indexOf("Krypton") >= 0) {
			notifyStr = "Dalmelia Scratch For Krypton";
		} else if (apkName.indexOf("Oculus") >= 0) {
			notifyStr = "Dalmelia Scratch For Oculus";
		} else if (apkName.indexOf("Boya") >= 0) {
			notifyStr = "Dalmelia Scratch For Boya";
		}
		Log.e("quhw", "进入DownFileThread  context = " + context.getClass());
		// Any exception here is only logged, which may leave apkFile or mNotificationManager null;
		// run then fails inside its own catch.
		try {
			String sdpath = Environment.getExternalStorageDirectory() + "/";
			String mSavePath = sdpath + "Android/data/Dalmelia";
			File mSave = new File(mSavePath);
			if (!mSave.exists()) {
				mSave.mkdirs();
			}
			apkFile = new File(mSavePath + "/" + apkName);
			isFinished = false;


			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			notifation = notice("0%");
			mNotificationManager.notify(1,notifation);
			Log.e("quhw","进入DownFileThread7");
		} catch (Exception e) {
			Log.e("quhw","进入Exception");
			e.printStackTrace();
		}

	}

	private Notification notice(String text) {
		return new Notification.Builder(context).setSmallIcon(android.R.drawable.btn_star)
				.setTicker("i am notifation").setContentTitle(notifyStr).setContentText(text).build();
	}

	public File getApkFile() {
		// Null until run has written the whole file and set isFinished.
		return isFinished ? apkFile : null;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void interuptThread(){
		// The loop checks the flag before each read, so the copy stops after at most one more
		// chunk; the partial file stays, and no success notice or install follows.
		interupted = true;
	}

	public void run() {
		Log.e("quhw", "进入下载1");
		// Without mounted external storage, run returns at once and the 0% notification is left as
		// it is.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.e("quhw", "下载失败：sdcard异常");
			return;
		}
		Log.e("quhw", "进入下载2");
		InputStream in = null;
		FileOutputStream out1 = null;
		BufferedInputStream in1 = null;
		try {
			// 对连接进行初始化
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 5 s to connect and 20 s of silence per read before an exception ends the download.
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(20 * 1000);
			in = conn.getInputStream();
			out1 = new FileOutputStream(apkFile);
			in1 = new BufferedInputStream(in);
			byte[] buf = new byte[1024];
			int length = 0;
			// -1 when the server sends no length: then the download is whole when the stream ends.
			int contentLength = conn.getContentLength();

			// Percent per byte. Example: with contentLength 2048, num is about 0.0488, so after
			// the first 1024 bytes progress is 50. With an unknown length num is 0 and progress
			// stays 0.
			double num = contentLength > 0 ? (double)100/contentLength : 0;
			int progress = 0;
			int count = 0;
			int downloadSize = 0;
			while (!interupted&& (length = in1.read(buf)) != -1) {
				out1.write(buf, 0, length);
				downloadSize += length;
				int x = (int)(num*downloadSize)-progress;
				progress = (int)(num*downloadSize);
				Log.e("quhw", progress+"%");
				// x is the rise in whole percent since the last chunk, so the notification is
				// rebuilt only when the shown number changes.
				if (x >= 1) {
					notifation = notice(progress+"%");
					mNotificationManager.notify(1, notifation);
				}
				Log.i("num", num+","+downloadSize+","+progress);
				// count only times a log line every 512 reads.
				if (count >= 512 || progress == 100) {
					count = 0;
					Log.i("time","time");
				}
				count++;
			}
			// With a known length, a short count from interruption fails this check; with an
			// unknown length, any loop end without the flag counts as complete.
			if (contentLength < 0 ? !interupted : downloadSize == contentLength) {

				isFinished = true;
				notifation = notice("success");
				mNotificationManager.notify(1, notifation);
				// The success notice is posted and then removed at once, so no download
				// notification remains.
				mNotificationManager.cancel(1);

				installApk();
				Log.i("quhw", "下载完成");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("quhw", "下载异常：" + e);

		} finally {
			// Runs on success, error and interruption alike; each close is guarded so one failure
			// does not skip the others.
			if (in1 != null) {
				try {
					in1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out1 != null) {
				try {
					out1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}


	/**
	 * 安装下载后的apk文件
	 */
	private void installApk() {

		// Rebuilds the constructor's path; the two must agree or the install quietly returns.
		String sdpath = Environment.getExternalStorageDirectory() + "/";
		String mSavePath = sdpath + "Android/data/Dalmelia";
		File apkfile = new File(mSavePath, apkName);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		// Needed because context may not be an Activity, and starting an activity from such a
		// context requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

	}


}

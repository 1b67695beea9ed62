/*
 * Downloads an APK on its own thread into a fixed folder on external storage, shows progress in
 * notification 1 and, once the download is complete, opens the system installer for the file. The
 * constructor builds the URL, the target file and the notification; run streams the response to
 * disk. Other threads poll isFinished or getApkFile and may call interuptThread to stop the loop.
 * Both flags are volatile, so those calls see changes made on the download thread.
 */
package com.dalmelia.dialogdemo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownFileThread extends Thread implements Constant {
    public static final String TAG = "DownFileThread";
    private File apkFile;
    private String urlStr;
    private Context context;
    private String apkName;
    private String appName;
    private String packageName;
    private String netType;// 判断网络类型
    /**
     * Set only after a complete download, so getApkFile returns null until then.
     */
    volatile boolean isFinished;
    public NotificationManager mNotificationManager;
    public NotificationCompat.Builder mBuilder;

    public DownFileThread(Context context, String appname, String apkName,
                          String packagename, String netType) {
        this.context = context;
        this.apkName = apkName;
        this.appName = appname;
        this.packageName = packagename;
        this.netType = netType;
        StringBuffer sb = new StringBuffer();
        // netType "in" picks the internal base and any other value the external one. The two store
        // package names use DOWNLOAD_STORE, others DOWNLOAD_APK, each followed by "/" and apkName.
        // With a null package name, urlStr stays null.
        if (packagename != null) {
            if (netType.equals("in")) {
                sb.append(URL_IN);
            } else {
                sb.append(URL_OUT);
            }
            if (packagename.equals(AS_PN_PAD) || packagename.equals(AS_PN_PHONE)) {
                sb.append(DOWNLOAD_STORE + "/" + apkName);
            } else {
                sb.append(DOWNLOAD_APK + "/" + apkName);
            }
            this.urlStr = sb.toString();
            Log.e("devlog", "下载地址为:" + urlStr);
        }

        // The folder is created here so it exists before run opens apkFile for writing; installApk
        // rebuilds the same path.
        String sdpath = Environment.getExternalStorageDirectory() + "/";
        String mSavePath = sdpath + "Android/data/Dalmelia";
        File mSave = new File(mSavePath);
        if (!mSave.exists()) {
            mSave.mkdirs();
        }
        apkFile = new File(mSavePath + "/" + apkName);
        isFinished = false;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        // An ongoing 0-of-100 bar, built here but not posted until the first progress update in
        // run.
        mBuilder.setContentTitle(appName)
                .setContentText(context.getResources().getString(R.string.down_ing))
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setProgress(100, 0, false)
                .setSmallIcon(R.drawable.ic_launcher);
    }

    public File getApkFile() {
        return isFinished ? apkFile : null;
    }

    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Checked before each read, so a stop takes effect after the read in progress returns. With a
     * known length, a stopped download is not installed and leaves a partial file.
     */
    volatile boolean interupted = false;

    public void interuptThread() {
        interupted = true;
    }

    @Override
    public void run() {
        // Without mounted external storage, nothing is downloaded and no notification is posted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            InputStream is = null;
            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            try {

                // penaltyLog only logs disk, network and leaked-object violations; the download
                // continues.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork() // or .detectAll() for all detectable problems
                        .penaltyLog()
                        .build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .detectLeakedClosableObjects()
                        .penaltyLog()
                        .build());

                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(20000);

                is = conn.getInputStream();
                fos = new FileOutputStream(apkFile);
                bis = new BufferedInputStream(is);
                byte[] buffer = new byte[1024];
                int len;
                int total = 0;
                // -1 when the server sends no length: then the download is whole when the stream ends.
                int length = conn.getContentLength();
                // Percent per byte: with a length of 2,048,000, num is 50 after 1,024,000 bytes.
                // An unknown length makes numrate 0, so num stays 0 and the bar is indeterminate.
                double numrate = length > 0 ? (double) 100 / length : 0;
                int num = 0;
                int time = 0;
                while ((!interupted) && (len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    num = (int) (total * numrate);
                    Log.i("num", numrate + "," + total + "," + num);
                    // The notification is rebuilt about every 512 reads, up to roughly 512 KB with
                    // this buffer, and when num reaches 100.
                    if (time >= 512 || num == 100) {
                        Log.i("time", "time");
                        time = 0;
                        mBuilder.setProgress(100, num, length < 0);
                        mBuilder.setContentText(context.getResources().getString(R.string.down_ing)
                                + num + "%");
                        mNotificationManager.notify(1, mBuilder.build());
                    }
                    time++;
                }
                // With a known length, success needs every byte; with an unknown length, reaching
                // the end of the stream without a stop counts.
                if (length < 0 ? !interupted : total == length) {
                    isFinished = true;
                    mBuilder.setProgress(100, 100, false);
                    mBuilder.setProgress(0, 0, false);
                    mNotificationManager.cancel(1);
                    installApk();
                    Log.i("devlog", "下载完成");
                }
            } catch (Exception ex) {
                // Any failure, including the 5 s connect or 20 s read timeout, removes the
                // notification and leaves isFinished false.
                ex.printStackTrace();
                Log.i("devlog", "下载异常：" + ex);
                mNotificationManager.cancel(1);
            } finally {
                // Runs on every path; each close is guarded, so one failure does not skip the
                // others.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e("devlog", "下载失败：sdcard异常");
        }
    }

    private void installApk() {
        String sdpath = Environment.getExternalStorageDirectory() + "/";
        String mSavePath = sdpath + "Android/data/Dalmelia";
        File file = new File(mSavePath, apkName);
        // The installer is opened only if the file exists at the rebuilt path.
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.toString()),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 如果在Activity中使用，这句话可以省略
            context.startActivity(intent);
        }


    }
}

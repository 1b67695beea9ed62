/*
 * Checks the update server for a newer build of the running app on a background thread and, when
 * the server's versionCode is higher than the installed one, shows a dialog on the main thread
 * whose update button starts DownFileThread. loadVersion does the request and the comparison, show
 * builds the dialog, and inorout chooses between the URL_IN and URL_OUT bases from Constant and is
 * passed on to the download. One shared instance comes from getDialog.
 */
package com.dalmelia.dialogdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * App self-update: asks the update server for this app's newest APK and offers it.
 * Request: GET URL + APK + "?packageName=..."; reply: {"versionCode":n,"versionName":"..","apkName":".."}.
 */
public class ShowDialog implements Constant {
    private static ShowDialog dialog;

    public static ShowDialog getDialog() {
        if (dialog == null) {
            dialog = new ShowDialog();
        }
        return dialog;
    }

    public void loadVersion(final Context context, final String inorout) {
        // The request runs on its own thread because network calls must stay off the main thread.
        new Thread("loadVersion") {
            @Override
            public void run() {
                try {
                    String packageName = context.getPackageName();
                    int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                    // Any value other than "in" selects URL_OUT.
                    URL url = new URL(("in".equals(inorout) ? URL_IN : URL_OUT) + APK + "?packageName=" + packageName);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(20000);
                    // The \A delimiter makes the whole body one token; an empty body throws and is
                    // caught below, as are HTTP errors and malformed JSON.
                    final JSONObject json = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    // A missing versionCode throws; an equal or lower code shows nothing:
                    // installed 12 and server 12 give no dialog, server 13 does.
                    if (json.getInt("versionCode") > versionCode) {
                        // The dialog has to be built on the main thread, hence the post.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // optString yields an empty string for a missing versionName or
                                // apkName.
                                show(context, inorout, json.optString("versionName"), json.optString("apkName"));
                            }
                        });
                    }
                } catch (Exception e) {
                    // Every failure ends here with only a log line and no dialog.
                    Log.e("devlog", "检查更新失败：" + e);
                }
            }
        }.start();
    }

    private void show(final Context context, final String inorout, String versionName, final String apkName) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.update_app_title)
                .setMessage(context.getString(R.string.update_app_message, versionName))
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The download is labelled with the app's visible name.
                        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                        new DownFileThread(context, appName, apkName, context.getPackageName(), inorout).start();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

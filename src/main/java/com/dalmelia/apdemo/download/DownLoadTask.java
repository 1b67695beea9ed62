/*
 * Runs one download on its own thread. It streams the URL into a file named mFileName in the cache
 * dir and feeds every chunk into a CRC32 as it is written, then compares the result with the
 * expected value given to the constructor. All outcomes go to the listener on this background
 * thread: onStart first, onProgress during the copy, then one of onSuccess with the file path or
 * onError with ERROR_DOWNLOAD or ERROR_CRC. setDownloadListener must be called before start.
 */
package com.dalmelia.apdemo.download;

import android.content.Context;

import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

/**
 * Downloads one file into the app's cache dir, then checks its CRC32 before reporting success.
 */
public class DownLoadTask extends Thread {

    public static final int ERROR_DOWNLOAD = 1;
    public static final int ERROR_CRC = 2;

    private Context mContext;
    private String mUrl;
    private String mFileName;
    private long mCrc;
    private DownloadEventCallback mListener;

    public DownLoadTask(Context context, String url, String fileName, long crc) {
        this.mContext = context;
        this.mUrl = url;
        this.mFileName = fileName;
        this.mCrc = crc;
    }

    public void setDownloadListener(DownloadEventCallback listener) {
        this.mListener = listener;
    }

    @Override
    public void run() {
        mListener.onStart();
        File file = new File(mContext.getCacheDir(), mFileName);
        CRC32 crc32 = new CRC32();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(20 * 1000);
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            int done = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                crc32.update(buf, 0, len);
                done += len;
                // Progress is a whole percent and is skipped when the server sends no length (-1).
                // For example, 512 of 2048 bytes reports 25.
                if (total > 0) {
                    mListener.onProgress(done * 100 / total);
                }
            }
            out.close();
            in.close();
        } catch (Exception e) {
            LogMgr.e("#### DownLoadTask " + mUrl + " : " + e);
            mListener.onError(ERROR_DOWNLOAD);
            return;
        }
        LogMgr.d("#### DownLoadTask crc = " + crc32.getValue() + " expected = " + mCrc);
        if (crc32.getValue() == mCrc) {
            mListener.onSuccess(file.getAbsolutePath());
        } else {
            // A file whose checksum does not match is deleted before the error is reported.
            file.delete();
            mListener.onError(ERROR_CRC);
        }
    }
}

package com.dalmelia.apdemo.interfaced;

public interface DownloadEventCallback {

    void onStart();

    /** Percent of the file received so far. */
    void onProgress(int progress);

    /** One of the DownLoadTask.ERROR_* codes. */
    void onError(int errcode);

    /** The saved file's path. */
    void onSuccess(String path);
}

package com.dalmelia.apdemo.interfaced;

/**
 * Link state, reported on the main thread.
 */
public interface ConnectStateChangeCallback {
    void onStartConnect();

    void onSuccess(int robotType, String ip);

    void onFailure(int code, String ip);

    void onDiscontinue(int code);

    void onKeepLive(byte[] data);
}

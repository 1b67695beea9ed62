package com.dalmelia.apdemo.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that hands every message to the IHandler set with setHandler.
 */
public class HandlerUtils extends Handler {
    private IHandler iHandler;

    public HandlerUtils(Looper looper) {
        super(looper);
    }

    public void setHandler(IHandler iHandler) {
        this.iHandler = iHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        if (iHandler != null) {
            iHandler.handleMessage(msg);
        }
    }

    public interface IHandler {
        void handleMessage(Message msg);
    }
}

/*
 * Subclasses put their click handling in onNoDoubleClick, which onClick calls only for clicks
 * spaced at least one second apart.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止连续点击：距上次点击不到 1 秒的点击被忽略
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starting at -1000 lets the first click through even when elapsedRealtime is still 0, because
     * 0 - (-1000) = 1000.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Ignored clicks leave lastClickTime unchanged, so clicks at 5000, 5999 and 6000 ms run,
        // skip, then run.
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}

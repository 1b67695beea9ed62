/*
 * Application subclass holding one static cacheDir string shared process-wide.
 */
package com.dalmelia.learn.k0brain;

import android.app.Application;

public class DalmeliaApplication extends Application {
    public static String cacheDir = "";

    @Override
    public void onCreate() {
        super.onCreate();
    }

}

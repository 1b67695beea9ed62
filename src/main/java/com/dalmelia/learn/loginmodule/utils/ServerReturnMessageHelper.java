/*
 * Shows the given message text in a short Toast on the given context.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 把服务器返回的提示信息显示出来
 */
public class ServerReturnMessageHelper {

    public static void showServerMessage(Context context, int code, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

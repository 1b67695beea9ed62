/*
 * Opens and closes the plain spinner dialog shown during requests.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * 网络请求时的加载框
 */
public class LoadingDialogUtils {

    public static Dialog createLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // Not cancelable, so the back key cannot close it; every caller must end with closeDialog.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        // A null or already dismissed dialog is ignored.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

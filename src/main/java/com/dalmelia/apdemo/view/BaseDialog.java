package com.dalmelia.apdemo.view;

import android.app.Dialog;
import android.content.Context;

import com.dalmelia.apdemo.util.Utils;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
    }

    /** Closes the dialog if it is still open. */
    public void destroy() {
        if (isShowing()) {
            dismiss();
        }
    }
}

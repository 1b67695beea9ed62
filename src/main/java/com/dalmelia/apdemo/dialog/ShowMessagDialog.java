/*
 * Shows a non-cancelable status dialog with an image, a text and an optional line of one to three
 * animated dots. Image and text resource ids come from the constructor or from setMessage, where
 * zero means keep what is already shown. onCreate builds the views and calls setRes, which applies
 * the ids and, when isShowPoint is set, starts UpdateHandler. The handler redraws the dots and
 * reposts itself every 400 ms while the dialog is showing. The setMessage overloads touch the
 * views directly, so they need onCreate to have run first.
 */
package com.dalmelia.apdemo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

public class ShowMessagDialog extends Dialog {
    String TAG = "ShowMessagDialog";
    Context context;
    ImageView imageView;
    TextView toastText;
    TextView waitingBar;
    int imageRes = 0;
    int textRes = 0;
    boolean isShowPoint = true;
    private TextView message;
    /**
     * Next animation step, cycling 1, 2, 3.
     */
    int number = 1;
    int textNumber;
    /**
     * Handler() binds to the Looper of the thread that builds the dialog, so the dialog must be
     * built on a thread with a Looper; handleMessage updates views on that thread.
     */
    UpdateHandler updateHandler = new UpdateHandler();
    public ShowMessagDialog(@NonNull Context context) {
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
        this.context = context;
        Log.i(TAG,"ShowMessagDialog onCreate");
    }

    public ShowMessagDialog(@NonNull Context context, int imageRes,int textRes,boolean isShowPoint) {
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
        this.context = context;
        this.imageRes = imageRes;
        this.textRes = textRes;
        this.isShowPoint = isShowPoint;
        Log.i(TAG,"ShowMessagDialog onCreate");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getResourceIdByName("R.layout.braind_toast_layout"));
        initView();
        setRes();
        setCanceledOnTouch(false);
    }

    public void setMessage(int imageRes,int textRes,boolean isShowPoint){
        // The default text and icon are applied first, then setRes replaces them with any non-zero
        // id and restarts or hides the dots.
        toastText.setText(Utils.getResourceIdByName("R.string.connect_success"));
        imageView.setImageResource(Utils.getResourceIdByName("R.drawable.braind_icon_success"));
        this.imageRes = imageRes;
        this.textRes = textRes;
        this.isShowPoint = isShowPoint;
        setRes();
    }

    private void setRes(){
        if (imageRes != 0){
            imageView.setImageResource(imageRes);
        }
        if (textRes != 0){
            toastText.setText(textRes);
        }
        if (isShowPoint){
            // A format string id; its one argument receives the dots.
            textNumber = Utils.getResourceIdByName("R.string.text_number");
            waitingBar.setVisibility(View.VISIBLE);
            number = 1;
            // Dropping any pending message 0 before posting keeps a single repost chain when
            // setRes runs again, so the dots never speed up.
            updateHandler.removeMessages(0);
            updateHandler.sendEmptyMessage(0);
        }else{
            waitingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the three-argument form, this stores no ids and leaves the dots as they are.
     */
    public void setMessage(int imageRes,int textRes){
        toastText.setText(Utils.getResourceIdByName("R.string.connect_success"));
        imageView.setImageResource(Utils.getResourceIdByName("R.drawable.braind_icon_success"));
        if (imageRes != 0){
            imageView.setImageResource(imageRes);
        }
        if (textRes != 0){
            toastText.setText(textRes);
        }
    }

    private void initView() {
        imageView = (ImageView) findViewById(Utils.getResourceIdByName("R.id.toast_image"));
        toastText = (TextView) findViewById(Utils.getResourceIdByName("R.id.toast_text"));
        waitingBar = (TextView) findViewById(Utils.getResourceIdByName("R.id.toast_waiting"));
    }

    public void setCanceledOnTouch(boolean isCanceled) {
        setCanceledOnTouchOutside(isCanceled);
        setCancelable(isCanceled);
    }

    public void dismissDialog() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialog() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Example: number 1 shows "." and becomes 2, number 2 shows ".." and becomes 3, and
            // number 3 (3 % 3 == 0) shows "..." and resets to 1.
            if (number % 3 == 1) {
                waitingBar.setText(context.getString(textNumber, "."));
                number++;
            } else if (number % 3 == 2) {
                waitingBar.setText(context.getString(textNumber, ".."));
                number++;
            } else {
                waitingBar.setText(context.getString(textNumber, "..."));
                number = 1;
            }
            // The dots move while the dialog shows.
            if (isShowing()) {
                // Once the dialog stops showing the chain ends; it restarts only through the
                // three-argument setMessage with isShowPoint true.
                sendEmptyMessageDelayed(msg.what, 400);
            }
        }
    }
}

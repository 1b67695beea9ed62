/*
 * Shows a modal dialog with a message and two buttons, and passes button clicks to an optional
 * DiaLogOnClickListener. Theme, layout and views are looked up by resource name through Utils. The
 * views exist only after onCreate has run, as on first show, so setShowText does nothing before
 * then. showDialog and dismissDialog print any exception from show or dismiss instead of throwing
 * it.
 */
package com.dalmelia.apdemo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

public class ShowMessagAllDialog extends Dialog {

    Context context;
    /**
     * May be null or replaced at any time; the click handlers read it at click time, so a listener
     * set after showing still gets the clicks.
     */
    DiaLogOnClickListener diaLogOnClickListener;
    private TextView message;
    Button button_ok;
    Button button_cancel;

    public ShowMessagAllDialog(@NonNull Context context) {
        // The theme id comes from Utils.getResourceIdByName rather than a generated R constant.
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
        this.context = context;
    }

    public void setDiaLogOnClickListener(DiaLogOnClickListener diaLogOnClickListener) {
        this.diaLogOnClickListener = diaLogOnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getResourceIdByName("R.layout.show_message_dialog_all"));
        initView();
        // Runs after the views are set up; with false, neither the back key nor a touch outside
        // closes the dialog.
        setCanceledOnTouch(false);
    }

    private void initView() {
        message = (TextView) findViewById(Utils.getResourceIdByName("R.id.show_message_content"));
        button_ok = (Button) findViewById(Utils.getResourceIdByName("R.id.show_message_confirm"));
        button_cancel = (Button) findViewById(Utils.getResourceIdByName("R.id.show_message_cancel"));
        // The buttons never close the dialog themselves; a listener that wants it closed must call
        // dismissDialog.
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (diaLogOnClickListener != null){
                    diaLogOnClickListener.okClick();
                }
            }
        });
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (diaLogOnClickListener != null){
                    diaLogOnClickListener.cancelClick();
                }
            }
        });
    }

    /**
     * A null argument leaves that text as it is. All three checks test message, so nothing changes
     * until initView has run.
     */
    public void setShowText(String showMessage,String okText,String cancelText){
        if (message != null && showMessage != null){
            message.setText(showMessage);
        }
        if (message != null && okText != null){
            button_ok.setText(okText);
        }
        if (message != null && cancelText != null){
            button_cancel.setText(cancelText);
        }
    }

    /**
     * One flag drives both outside-touch and back-key cancelling.
     */
    public void setCanceledOnTouch(boolean isCanceled) {
        setCanceledOnTouchOutside(isCanceled);
        setCancelable(isCanceled);
    }

    public void dismissDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialog() {
        try {
            show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface DiaLogOnClickListener {
        /**
         * 用户点击“确认”有回调
         */
        void okClick();

        /**
         * 用户点击“取消”有回调
         */
        void cancelClick();
    }

}

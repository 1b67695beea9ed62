/*
 * Shows a centred custom toast with an image and a text, plus an optional line of one to three
 * dots that cycles while the toast is up. The layout is inflated once and reused by each makeText
 * call, which resets the image and text to success defaults before applying any given ids. With
 * dots on, makeText sets a deadline and starts an UpdateHandler that redraws waitingBar every 400
 * ms until then, sharing number, textNumber and shownUntil with the outer object.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.util.Utils;

/**
 * create a form of dots and point to move back and forth the Toast
 */
public class ShowMovePointToast {
    Context context;
    TextView waitingBar;
    int number = 1;
    int textNumber;
    View layout;
    long shownUntil;

    public ShowMovePointToast(Context context) {
        this.context = context;
        layout = LinearLayout.inflate(context, Utils.getResourceIdByName("R.layout.braind_toast_layout"), null);
    }

    /**
     * show the Toast
     * @param drawableId show picture
     * @param textId text display in Toast
     * @param isShowPoint show or not dots and point
     */
    public void makeText(int drawableId, int textId, boolean isShowPoint) {
        // The toast's own view is replaced by the layout below, so this empty text is never shown.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        ImageView dogImageView = (ImageView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_image"));// dog
        TextView toastText = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_text"));// Toast 显示文字
        waitingBar = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_waiting"));// 3点移动

        dogImageView.setVisibility(View.VISIBLE);
        toastText.setText(Utils.getResourceIdByName("R.string.connect_success"));
        dogImageView.setImageResource(Utils.getResourceIdByName("R.drawable.braind_icon_success"));

        // An id of 0 keeps the default set just above; drawableId works the same way.
        if (textId != 0) {
            toastText.setText(textId);
        }
        if (drawableId != 0) {
            dogImageView.setImageResource(drawableId);
        }
        if (isShowPoint) {
            waitingBar.setVisibility(View.VISIBLE);
            textNumber = Utils.getResourceIdByName("R.string.text_number");

            number = 1;
            // The dots move as long as the toast shows (LENGTH_SHORT, 2 s).
            shownUntil = SystemClock.uptimeMillis() + 2000;
            // The handler binds to the calling thread's Looper, so makeText must run on a thread
            // that has one.
            new UpdateHandler().sendEmptyMessage(0);
        } else {
            waitingBar.setVisibility(View.GONE);
        }
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * With messages achieve front and back dialing point
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // number cycles 1, 2, 3 and back to 1, giving ".", "..", "..." formatted into the
            // textNumber string.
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
            // The check comes after drawing, so frames at about 0, 400, 800, 1200 and 1600 ms
            // repost, and the one near 2000 ms draws and stops.
            if (SystemClock.uptimeMillis() < shownUntil) {
                this.sendEmptyMessageDelayed(msg.what, 400);
            }
        }
    }

}

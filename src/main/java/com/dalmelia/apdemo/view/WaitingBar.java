/*
 * Loops a one-to-three-dot suffix through the text_number string every 400 ms, from construction
 * until the view leaves its window. The handler is created with the view, so it runs on the
 * constructing thread's Looper.
 */
package com.dalmelia.apdemo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

@SuppressLint("NewApi")
public class WaitingBar extends TextView {

    Context context;
    int number = 1;
    int textNumber;
    UpdateHandler updateHandler = new UpdateHandler();

    public WaitingBar(Context context) {
        super(context);

        this.context = context;

        textNumber = Utils.getResourceIdByName("R.string.text_number");
        updateHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The dots stop once the bar leaves its screen.
        updateHandler.removeMessages(0);
    }

    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // number cycles 1, 2, 0: starting at 1, the first frame shows two dots, then three,
            // then one.
            if (number % 3 == 0) {
                setText(context.getString(textNumber, "."));
                number++;
            } else if (number % 3 == 1) {
                setText(context.getString(textNumber, ".."));
                number++;
            } else {
                setText(context.getString(textNumber, "..."));
                number = 0;
            }
            this.sendEmptyMessageDelayed(msg.what, 400);
        }
    }
}

/*
 * Shows a full-screen dialog-style screen whose content is picked by the int extra "type": 1 shows
 * a waiting text with cycling dots, 2 asks for a Wi-Fi password, and 3 shows a message with a
 * confirm button. DalmeliaService is bound in onStart so the buttons can call it, and a local
 * broadcast can close the screen at any time. The overridden finish sets ActivityConfigs.isCancel,
 * may close the scan task, and plays the theme's close animations read in initAnim. onStop
 * unbinds, unregisters and finishes, so the screen never outlives being stopped.
 */
package com.dalmelia.apdemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

/**
 * Each instance shows one UI type, fixed at creation from the launching intent's extras.
 */
public class DialogActivity extends Activity {

    private LocalBroadcastManager localBroadcastManager;
    private KillActivityReceiver killActivityReceiver;

    private ServiceConnection mServiceConnection;
    private DalmeliaService dalmeliaService;
    private Context mContext;
    private int activityCloseEnterAnimation;
    private int activityCloseExitAnimation;
    int textNumber;
    private int uiType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogMgr.d("#### ANR onCreate");
        // An intent that merely brings an existing task forward closes this instance at once,
        // without building any UI or receiver.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            finish();
        }else {
            Utils.updateLanguage(this);
            mContext = this;

            killActivityReceiver = new KillActivityReceiver();
            localBroadcastManager = LocalBroadcastManager.getInstance(this);

            // The connection only stores the service reference. onServiceDisconnected leaves the
            // old reference in place.
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {

                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();

                }
            };

            // requestWindowFeature must run before setContentView, which happens later inside
            // init().
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The close animation ids must be read before anything can call finish(), which uses
            // them.
            initAnim();
            init();

        }

    }

    @Override
    protected void onStart() {
        // Binding is asynchronous, so dalmeliaService can still be null when a button is tapped
        // right after start. Binding and the receiver are both undone in onStop.
        Intent service = new Intent(getApplicationContext(), DalmeliaService.class);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);

        registBroadCastReceiver();
        super.onStart();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // peekDecorView returns null until the window's decor exists. In that case there is
        // nothing to hide the keyboard from.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    private void initAnim() {
        LogMgr.d("#### ANR initAnim start ");
        // Two-step lookup: first the theme's windowAnimationStyle resource, then the close enter
        // and exit animations inside that style. A missing entry falls back to 0, which
        // overridePendingTransition treats as no animation.
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();

        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId,
                new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();
        LogMgr.d("#### ANR initAnim end");
    }

    private void init() {
        LogMgr.d("#### ANR init start ");
        Utils.closeKeyboard(this);
        // Without extras no layout is set and the window size is left unchanged.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            uiType = bundle.getInt("type");
            // Any type other than 1, 2 or 3 sets no layout, but the window is still stretched to
            // full screen.
            switch (uiType) {
                case 1:
                    setContentView(Utils.getResourceIdByName("R.layout.braind_toast_layout"));
                    textNumber = Utils.getResourceIdByName("R.string.text_number");
                    waitingBar = (TextView) findViewById(Utils.getResourceIdByName("R.id.toast_waiting"));
                    waitingBar.setVisibility(View.VISIBLE);
                    // Starting at 1 makes the first tick show a single dot.
                    number = 1;
                    // The Handler is created on the main thread here, so every tick runs on the UI
                    // thread and may touch waitingBar.
                    new UpdateHandler().sendEmptyMessage(0);
                    break;
                case 2:
                    setContentView(Utils.getResourceIdByName("R.layout.wifi_chaining_dialog_new"));
                    showWifiDialog(bundle.getString("wifiName"));
                    break;
                case 3:
                    setContentView(Utils.getResourceIdByName("R.layout.confirm_prompt_dialog_new"));
                    String message = bundle.getString("message");
                    int errorType = bundle.getInt("errorType");
                    LogMgr.d("3message:" + message);
                    showPromptDialog(message, errorType);
                    break;

                default:
                    break;
            }

            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); //全屏   
            LogMgr.d("#### ANR init end ");
        }

    }

    private void showWifiDialog(String wifiName) {
        // Cleared when the form opens. Only the Next button sets it back to true.
        ActivityConfigs.isNext = false;
        final TextView etWifiName = (TextView) findViewById(Utils.getResourceIdByName("R.id.et_wifi_name"));
        final EditText etWifiPas = (EditText) findViewById(Utils.getResourceIdByName("R.id.et_wifi_pas"));
        final TextView btnNext = (TextView) findViewById(Utils.getResourceIdByName("R.id.btn_next"));
        final Button btnBack = (Button) findViewById(Utils.getResourceIdByName("R.id.btn_back"));
        etWifiName.setText(wifiName);
        etWifiName.requestFocus();
        View.OnClickListener btnNextListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // isNext becomes true even before the service is bound. Finishing and calling next
                // happen only once dalmeliaService is set, so an early tap does nothing else.
                ActivityConfigs.isNext = true;
                String wifiPas = etWifiPas.getText().toString().trim();
                if (dalmeliaService != null) {
                    // finish() runs before next(), so isCancel is already true, and the scan may
                    // already be closed, when the service receives the credentials.
                    finish();
                    dalmeliaService.next(wifiName, wifiPas);

                }

            }

        };

        View.OnClickListener btnBackListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The service is told about going back only if it is bound. The screen closes in
                // either case.
                if (dalmeliaService != null) {
                    dalmeliaService.nextBack();
                }
                finish();


            }

        };
        btnNext.setOnClickListener(btnNextListener);
        btnBack.setOnClickListener(btnBackListener);

    }

    private void showPromptDialog(String message, int errorType) {
        final TextView tvConfirm_content = (TextView) findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content"));
        final Button btnConfirm = (Button) findViewById(Utils.getResourceIdByName("R.id.btn_confirm"));
        tvConfirm_content.setText(message);
        btnConfirm.requestFocus();
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Confirming turns off auto-reconnect on the shared scan task and, if bound,
                // cancels the service's Wi-Fi timeout before closing.
                ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                if (dalmeliaService != null) {
                    dalmeliaService.cancelWifi40STimeout();
                }
                finish();
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bindService and receiver registration in onStart. The finish() afterwards
        // makes stopping the same as closing.
        unbindService(mServiceConnection);
        unRegistBroadCastReceiver();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityConfigs.isCancel = true;
        // The scan is closed only when Utils reports the app is not in the foreground. Otherwise
        // it keeps running after this screen closes.
        if (!Utils.isAppOnForeground(this)) {
            ScanQRAsyncTask.getAsyncTask().closeScan();
        }
        // Called after super.finish() so the theme's close animations read in initAnim replace the
        // default transition.
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    //链接wifi 跳转进loading 界面
    private void showWIFILoadingDialog() {
        // Starts another instance with type 1 from the application context. A non-Activity context
        // needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getBaseContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        intent.putExtras(bundle);
        getApplicationContext().startActivity(intent);
    }


    /**
     * Registered through LocalBroadcastManager, so it receives only broadcasts sent in-process
     * through the same manager.
     */
    private void registBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY);
        localBroadcastManager.registerReceiver(killActivityReceiver, filter);
    }

    private void unRegistBroadCastReceiver() {
        localBroadcastManager.unregisterReceiver(killActivityReceiver);
    }

    public class KillActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogMgr.d(">>>> KillActivityReceiver action = " + action
                    + "  context = " + context.getClass());

            // Only the kill action closes the screen. Other actions are just logged.
            if (ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY.equals(action)) {
                finish();
            }
        }
    }

    //转圈
    int number = 1;

    class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // number cycles 1, 2, 3, 1 and picks ".", "..", "...". With the 400 ms repost, one
            // full cycle takes 1.2 s. textNumber is a format string id filled with the dots.
            if (number % 3 == 1) {
                waitingBar.setText(getString(textNumber, "."));
                number++;
            } else if (number % 3 == 2) {
                waitingBar.setText(getString(textNumber, ".."));
                number++;
            } else {
                waitingBar.setText(getString(textNumber, "..."));
                number = 1;
            }
            // The same message code is reposted, so the loop keeps running until the activity
            // finishes.
            if (!isFinishing()) {
                this.sendEmptyMessageDelayed(msg.what, 400);
            }
        }
    }

    TextView waitingBar;
    /**
     * If the service is bound, its reconnect is cancelled, and the screen then closes either way.
     */
    private View.OnClickListener btnCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (dalmeliaService != null) {
                dalmeliaService.cancelReconnect();
            }
            finish();
        }
    };

}

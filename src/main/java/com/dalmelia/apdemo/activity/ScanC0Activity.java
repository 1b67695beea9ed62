/*
 * Hosts the robot scan and add flow as a series of fragments in one container. switchFragment maps
 * numeric codes to fragments, and the first code comes from the "activity_action" extra.
 * DalmeliaService is bound between onStart and onStop, and fragments reach it and the Wi-Fi helper
 * through the public getters. Local broadcasts caught by KillActivityReceiver are queued to
 * uiHandler, which finishes, switches fragments or shows a reconnect dialog depending on the
 * action. isOnSaveInstanceState blocks fragment commits between a state save and the next start or
 * resume.
 */
package com.dalmelia.apdemo.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.fragments.AddRobotConfirmFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotConnFailedFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotConnectingFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotErrorFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotInputWifiInfoFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotSuccessFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotUpdatingFragment;
import com.dalmelia.apdemo.braind.fragments.ScanNoResultFragment;
import com.dalmelia.apdemo.braind.fragments.ScanResultFragment;
import com.dalmelia.apdemo.braind.fragments.ScanRobotFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotFailedFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotSuccessFragment;
import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.ShowMovePointToast;

import java.util.Map;

/**
 * 扫描机器人
 */
public class ScanC0Activity extends FragmentActivity implements OnFragmentInteractionListener {

    // Fragment
    private Fragment fragment;
    /**
     * Set by both onSaveInstanceState overrides and cleared in onStart and onResume. Committing a
     * fragment transaction after state is saved throws IllegalStateException, so switchFragment
     * skips work while this is true.
     */
    private boolean isOnSaveInstanceState = false;
    private LocalBroadcastManager localBroadcastManager;

    private ServiceConnection mServiceConnection;
    private DalmeliaService dalmeliaService;
    private KillActivityReceiver killActivityReceiver;
    public Map<String, Object> robotMap;

    private EspWifiAdminSimple mWifiAdmin;

    /**
     * 这是handler UI 线程
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            String action = "";
            Intent intent = null;
            if (msg.obj instanceof Intent) {
                intent = (Intent) msg.obj;
                action = intent.getAction();
            }

            // Each branch compares with the constant first, so an intent without an action simply
            // matches nothing.
            if (ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY.equals(action)) {
                finish();

            } else if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED.equals(action)) {
                ScanResultFragment frag = null;
                String robotIp = null;
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        robotIp = bundle.getString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP);
                    }
                }
                LogMgr.d(">>>> robotIp = " + robotIp);
                // The loading dialog is dismissed only when the current fragment is
                // ScanResultFragment. The failure dialog appears only if that fragment still knows
                // a robot at the reported IP, so failures for other screens are ignored.
                if (fragment instanceof ScanResultFragment) {
                    frag = (ScanResultFragment) fragment;
                    frag.dismissLoadingDialog();
                }

                if (frag != null && frag.getRobotByIp(robotIp) != null) {
                    showConnectFailedDialog(robotIp);
                }

            } else if (ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY.equals(action)) {
                // 1009 shows AddRobotConnectingFragment in place of a separate loading screen.
                switchFragment(1009, null);
            } else if (ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY.equals(action)) {
                if (fragment instanceof ScanResultFragment) {
                    ((ScanResultFragment) fragment).dismissLoadingDialog();
                }
            } else if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS.equals(action)) {
                // The toast is built with the application context, and the activity finishes right
                // after showing it.
                ShowMovePointToast showMovePointToast = new ShowMovePointToast(getApplicationContext());
                showMovePointToast.makeText(Utils.getResourceIdByName("R.drawable.braind_icon_success"), Utils.getResourceIdByName("R.string.connect_success"), false);
                finish();
            } else if (ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS.equals(action)) {
                switchFragment(1012, null);
            } else if (ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED.equals(action)) {
                switchFragment(1013, null);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogMgr.d("#### ScanC0Activity onCreate");
        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(Utils.getResourceIdByName("R.layout.activity_c0"));
        Intent intent = getIntent();
        // getExtras() must be present here. A missing "activity_action" key reads as 0. The first
        // fragment is shown before the service is bound, so it sees getDalmeliaService() return
        // null at first.
        int action = intent.getExtras().getInt("activity_action");
        mWifiAdmin = new EspWifiAdminSimple(this);
        switchFragment(action, null);

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes getDalmeliaService return null after a disconnect, so
                // callers must check it.
                dalmeliaService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();
            }
        };

        killActivityReceiver = new KillActivityReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }


    @Override
    protected void onStart() {
        super.onStart();
        isOnSaveInstanceState = false;
        LogMgr.d("#### ScanC0Activity onStart");
        Intent service = new Intent(getApplicationContext(), DalmeliaService.class);
        // Binding is asynchronous. dalmeliaService stays null until onServiceConnected runs.
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
        registBroadCastReceiver();
    }



    @Override
    protected void onResume() {
        super.onResume();
        isOnSaveInstanceState = false;
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogMgr.d("#### ScanC0Activity onSaveInstanceState");
        // Marks state as saved so later switchFragment calls are ignored until onStart or
        // onResume.
        isOnSaveInstanceState = true;

    }



    @Override
    protected void onStop() {
        super.onStop();
        LogMgr.d("#### ScanC0Activity onStop");
        // Undoes the binding and registration made in onStart. The finish() means leaving this
        // screen ends the flow.
        unbindService(mServiceConnection);
        unRegistBroadCastReceiver();
        finish();

    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        isOnSaveInstanceState = true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMgr.d("#### ScanC0Activity onDestroy");
    }


    /**
     * Codes map to screens: 1001 scan, 1002 no result, 1003 results, 1004 confirm, 1005 Wi-Fi
     * input, 1007 error, 1008 success, 1009 connecting, 1010 connect failed, 1011 updating, 1012
     * and 1013 upgrade result. An unlisted code such as 1006 leaves fragment unchanged, and that
     * fragment is replaced in again.
     */
    public void switchFragment(int action, Map<String, Object> args) {
        if (!isOnSaveInstanceState) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (action == 1001) {
                fragment = ScanRobotFragment.newInstance(args);
            } else if (action == 1002) {
                fragment = ScanNoResultFragment.newInstance(args);
            } else if (action == 1004) {
                fragment = AddRobotConfirmFragment.newInstance(args);
            } else if (action == 1005) {
                fragment = AddRobotInputWifiInfoFragment.newInstance(args);
            }else if (action == 1003) {
                fragment = ScanResultFragment.newInstance(args);
            } else if (action == 1007) {
                fragment = AddRobotErrorFragment.newInstance(args);
            } else if (action == 1008) {
                fragment = AddRobotSuccessFragment.newInstance(args);
            } else if (action == 1009) {
                fragment = AddRobotConnectingFragment.newInstance(args);
            } else if (action == 1010) {
                fragment = AddRobotConnFailedFragment.newInstance(args);
            }else if (action == 1011) {
                fragment = AddRobotUpdatingFragment.newInstance(args);
            }else if (action == 1012) {
                fragment = UpgrageRobotSuccessFragment.newInstance(args);
            } else if (action == 1013) {
                fragment = UpgrageRobotFailedFragment.newInstance(args);
            }
            // replace removes whatever is in the container. commit() schedules the change rather
            // than applying it at once.
            transaction.replace(Utils.getResourceIdByName("R.id.id_main_frame_layout"), fragment);

            transaction.show(fragment);
            transaction.commit();
        }

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Creates the helper lazily again if the field is null, so callers always get a helper bound
     * to this activity.
     */
    public EspWifiAdminSimple getEspWifiAdmin(){
        if(mWifiAdmin == null ){
            mWifiAdmin = new EspWifiAdminSimple(this);
        }
        return mWifiAdmin;
    }

    /**
     * Returns null before the first connection and after a disconnect, so callers must check it.
     */
    public DalmeliaService getDalmeliaService(){
        return dalmeliaService;
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so it never closes this activity. Leaving happens through
        // fragment actions or broadcasts.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * One receiver covers seven actions. The DialogActivity kill action is included here only to
     * dismiss the results fragment's loading dialog.
     */
    private void registBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED);
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY);
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS);
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS);
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED);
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

            /**
             * 交给UI handler 处理此消息
             */
            uiHandler.sendMessage(uiHandler.obtainMessage(0, intent));
        }
    }

    /**
     * OK asks the current ScanResultFragment to reconnect to robotIp if that fragment is still
     * showing. Cancel only dismisses. The third text argument is passed as null.
     */
    private void showConnectFailedDialog(final String robotIp) {

        final ShowMessagAllDialog showMessagAllDialog = new ShowMessagAllDialog(this);
        showMessagAllDialog.showDialog();
        showMessagAllDialog.setShowText(getResources().getString(Utils.getResourceIdByName("R.string.connect_failure")),
                getResources().getString(Utils.getResourceIdByName("R.string.txt_reconnect")),
                null);

        showMessagAllDialog.setDiaLogOnClickListener(new ShowMessagAllDialog.DiaLogOnClickListener() {
            @Override
            public void okClick() {
                if (robotIp != null && fragment instanceof ScanResultFragment) {
                    ((ScanResultFragment) fragment).connectToRobotByIp(robotIp);
                }
                showMessagAllDialog.dismissDialog();
            }

            @Override
            public void cancelClick() {
                showMessagAllDialog.dismissDialog();
            }
        });
    }
}

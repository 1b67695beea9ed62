package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.fragments.*;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RobotStandIn robot;
    private Application app;

    @Before
    public void setUp() throws Exception {
        robot = new RobotStandIn("127.0.0.2", 8, tmp.getRoot());
        robot.start();
        app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1 and 255.0.0.0, little-endian
        dhcp.netmask = 0x000000FF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        DalmeliaConnector.initialize(app);
        DalmeliaService service = Robolectric.setupService(DalmeliaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalmeliaService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        TCPAsyncTask.getAsyncTask().disconnect();
        UDPAsyncTask.getAsyncTask().clear();
        robot.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static ScanC0Activity scanC0(int action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanC0Activity.class).putExtra("activity_action", action);
        return Robolectric.buildActivity(ScanC0Activity.class, intent).setup().get();
    }

    private static Fragment screen(ScanC0Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(Utils.getResourceIdByName("R.id.id_main_frame_layout"));
    }

    private static void click(Activity activity, String id) {
        activity.findViewById(Utils.getResourceIdByName("R.id." + id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, String ip) {
        Bundle extras = new Bundle();
        extras.putString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP, ip);
        ActivityUtils.sendBroadCast(app, action, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void preStartOpensEachTarget() {
        Class<?>[] targets = {ScanActivity.class, DialogActivity.class, LoadingActivity.class, ScanC0Activity.class};
        for (int i = 0; i < 4; i++) {
            Intent intent = new Intent(app, PreStartActivity.class).putExtra("Activity", i).putExtra("type", 1);
            Activity pre = Robolectric.buildActivity(PreStartActivity.class, intent).create().get();
            Intent started = shadowOf(pre).getNextStartedActivity();
            assertEquals(targets[i].getName(), started.getComponent().getClassName());
            assertEquals(1, started.getIntExtra("type", 0));
            assertTrue(pre.isFinishing());
        }
    }

    @Test
    public void scanC0OpensEveryScreenAndReactsToItsBroadcasts() {
        int[] codes = {1001, 1002, 1003, 1004, 1005, 1007, 1008, 1009, 1010, 1011, 1012, 1013};
        Class<?>[] screens = {ScanRobotFragment.class, ScanNoResultFragment.class, ScanResultFragment.class,
                AddRobotConfirmFragment.class, AddRobotInputWifiInfoFragment.class, AddRobotErrorFragment.class,
                AddRobotSuccessFragment.class, AddRobotConnectingFragment.class, AddRobotConnFailedFragment.class,
                AddRobotUpdatingFragment.class, UpgrageRobotSuccessFragment.class, UpgrageRobotFailedFragment.class};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(screens[i], screen(scanC0(codes[i])).getClass());
        }
        ScanC0Activity activity = scanC0(1002);
        broadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY, null);
        assertEquals(AddRobotConnectingFragment.class, screen(activity).getClass());
        broadcast(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS, null);
        assertEquals(UpgrageRobotSuccessFragment.class, screen(activity).getClass());
        broadcast(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED, null);
        assertEquals(UpgrageRobotFailedFragment.class, screen(activity).getClass());
        // Connect failed: a reconnect prompt only while the result list holds that robot.
        broadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED, "127.0.0.2");
        assertNull(ShadowDialog.getLatestDialog());
        broadcast(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsTheRobotAndTappingItConnects() throws Exception {
        ScanC0Activity activity = scanC0(1001);
        waitFor(() -> screen(activity) instanceof ScanResultFragment);
        ScanResultFragment list = (ScanResultFragment) screen(activity);
        ListView robots = (ListView) activity.findViewById(Utils.getResourceIdByName("R.id.robot_list"));
        assertEquals("StandIn robot  127.0.0.2", robots.getAdapter().getItem(0));
        assertNull(list.getRobotByIp("127.0.0.9"));

        // A failed connect to a listed robot offers a reconnect; its OK connects.
        broadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED, "127.0.0.9");
        assertNull(ShadowDialog.getLatestDialog());
        broadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED, "127.0.0.2");
        ShadowDialog.getLatestDialog().findViewById(Utils.getResourceIdByName("R.id.show_message_confirm")).performClick();
        waitFor(() -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && activity.isFinishing());
        TCPAsyncTask.getAsyncTask().disconnect();

        ScanC0Activity again = scanC0(1001);
        waitFor(() -> screen(again) instanceof ScanResultFragment);
        ((ListView) again.findViewById(Utils.getResourceIdByName("R.id.robot_list"))).performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(again::isFinishing);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(Utils.getResourceIdByName("R.id.toast_text"));
        assertEquals("Connected", toast.getText().toString());
        assertEquals("127.0.0.2", again.robotMap.get("ip"));
    }

    private ScanC0Activity sendWifi(String password) {
        ScanC0Activity activity = scanC0(1002);
        click(activity, "btn_add_robot");
        assertEquals(AddRobotConfirmFragment.class, screen(activity).getClass());
        click(activity, "btn_next");
        assertEquals("HomeNet", ((TextView) activity.findViewById(Utils.getResourceIdByName("R.id.et_wifi_name"))).getText().toString());
        ((EditText) activity.findViewById(Utils.getResourceIdByName("R.id.et_wifi_pas"))).setText(password);
        click(activity, "btn_next");
        assertEquals(AddRobotConnectingFragment.class, screen(activity).getClass());
        return activity;
    }

    @Test
    public void addRobotEndsJoinedErrorOrUnanswered() throws Exception {
        ScanC0Activity joined = sendWifi("secret123");
        waitFor(() -> screen(joined) instanceof AddRobotSuccessFragment);
        assertEquals("HomeNet", robot.wifi);
        click(joined, "btn_close");
        assertTrue(joined.isFinishing());

        ScanC0Activity wrong = sendWifi("short");
        waitFor(() -> screen(wrong) instanceof AddRobotErrorFragment);

        robot.answerWifi = false;
        ScanC0Activity silent = sendWifi("secret123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(AddRobotConnectingFragment.class, screen(silent).getClass());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(AddRobotConnFailedFragment.class, screen(silent).getClass());
    }

    @Test
    public void scanActivityConnectsOrAsksForTheWifi() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        waitFor(scan::isFinishing);
        Intent loading = nextStarted();
        assertEquals("127.0.0.2", loading.getStringExtra("ip"));
        LoadingActivity wait = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        waitFor(wait::isFinishing);
        assertTrue(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());

        robot.stop();
        ScanActivity none = Robolectric.buildActivity(ScanActivity.class).setup().get();
        waitFor(none::isFinishing);
        Intent ask = nextStarted();
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("HomeNet", ask.getStringExtra("wifiName"));
    }

    private DialogActivity dialog(Intent intent) {
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    @Test
    public void dialogActivityTypes() throws Exception {
        Intent waiting = new Intent(app, DialogActivity.class).putExtra("type", 1);
        DialogActivity dots = dialog(waiting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Please wait..", ((TextView) dots.findViewById(Utils.getResourceIdByName("R.id.toast_waiting"))).getText().toString());
        broadcast(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
        assertTrue(dots.isFinishing());

        Intent wifi = new Intent(app, DialogActivity.class).putExtra("type", 2).putExtra("wifiName", "HomeNet");
        DialogActivity back = dialog(wifi);
        click(back, "btn_back");
        assertTrue(back.isFinishing());
        assertFalse(ActivityConfigs.isNext);

        // Next: the robot joins; the loading screen waits until it is connected.
        DialogActivity next = dialog(wifi);
        ((EditText) next.findViewById(Utils.getResourceIdByName("R.id.et_wifi_pas"))).setText("secret123");
        click(next, "btn_next");
        assertTrue(next.isFinishing());
        Intent loading = nextStarted();
        assertEquals(2, loading.getIntExtra("Activity", 0));
        LoadingActivity wait = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        waitFor(() -> wait.isFinishing() && TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());

        // No answer in 40 s: the loading screen closes and a prompt says so; Confirm closes it.
        robot.answerWifi = false;
        DialogActivity silent = dialog(wifi);
        click(silent, "btn_next");
        LoadingActivity wait2 = Robolectric.buildActivity(LoadingActivity.class, nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertTrue(wait2.isFinishing());
        Intent prompt = nextStarted();
        assertEquals(3, prompt.getIntExtra("type", 0));
        DialogActivity confirm = dialog(prompt);
        assertEquals("The robot did not answer", ((TextView) confirm.findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content"))).getText().toString());
        click(confirm, "btn_confirm");
        assertTrue(confirm.isFinishing());
    }
}

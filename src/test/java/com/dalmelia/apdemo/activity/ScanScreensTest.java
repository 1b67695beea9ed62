package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.fragments.*;
import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.ShowMovePointToast;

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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RobotStandIn robot;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // tmp.getRoot() gives the robot a folder for each test. RobotLinkTest reads received files
        // from under it.
        robot = new RobotStandIn("127.0.0.2", 8, tmp.getRoot());
        robot.start();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1 and 255.0.0.0, little-endian
        dhcp.netmask = 0x000000FF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The SSID set here is the name the WiFi screens show in et_wifi_name and pass on as
        // wifiName.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        DalmeliaConnector.initialize(app);
        // Any bindService call for DalmeliaService now gets the binder of a service built by
        // Robolectric, so binding succeeds without a running service process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalmeliaService.class),
                Robolectric.setupService(DalmeliaService.class).onBind(null));
    }

    @After
    public void tearDown() {
        // The TCP and UDP tasks are static singletons. The link is closed and the UDP task cleared
        // here, or the next test would start already connected.
        TCPAsyncTask.getAsyncTask().disconnect();
        UDPAsyncTask.getAsyncTask().clear();
        robot.stop();
    }

    /**
     * Polls for up to 15 s of real time. Each round sleeps 20 ms so the network threads can work,
     * then runs 20 ms of main-looper time so the callbacks they posted are delivered. The assert
     * fails the test once the deadline has passed.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Advances only the main looper's clock and runs every task due in that span. A value of 0
     * runs just what is already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private ScanC0Activity scanC0(int action) {
        // The activity_action extra chooses the first screen. The codes and the fragments they
        // open are listed in scanC0OpensEveryScreenAndReactsToItsBroadcasts.
        return start(ScanC0Activity.class, new Intent(app, ScanC0Activity.class).putExtra("activity_action", action));
    }

    private static Fragment fragment(ScanC0Activity activity) {
        // Idling first lets pending fragment transactions commit, so the lookup sees the current
        // screen and not the previous one.
        idle(0);
        return activity.getSupportFragmentManager().findFragmentById(Utils.getResourceIdByName("R.id.id_main_frame_layout"));
    }

    private static Class<?> screen(ScanC0Activity activity) {
        return fragment(activity).getClass();
    }

    private static TextView view(Activity activity, String id) {
        // Ids are resolved by name at run time, so "et_wifi_pas" becomes the id named
        // R.id.et_wifi_pas.
        return (TextView) activity.findViewById(Utils.getResourceIdByName("R.id." + id));
    }

    private static TextView view(Dialog dialog, String id) {
        return (TextView) dialog.findViewById(Utils.getResourceIdByName("R.id." + id));
    }

    private static void click(Activity activity, String id) {
        view(activity, id).performClick();
        // Idling after the click runs any work the click posted, such as a fragment change.
        idle(0);
    }

    private void broadcast(String action, String ip) {
        Bundle extras = new Bundle();
        // The ip is stored even when it is null, which is what the broadcasts that need no address
        // pass.
        extras.putString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP, ip);
        ActivityUtils.sendBroadCast(app, action, extras);
        idle(0);
    }

    /** The moving dots have stopped: after one queued step, their text stays. */
    private static void assertDotsStopped(TextView dots) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The text after the first idle is the baseline, and any later change fails the assert.
        String text = dots.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(text, dots.getText().toString());
    }

    private Intent started() {
        // Returns the next intent the application started and removes it from Robolectric's queue,
        // so each call sees a new one. It returns null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void preStartOpensEachTarget() {
        // Index i of the Activity extra maps to targets[i]: 0 is scan, 1 is dialog, 2 is loading
        // and 3 is ScanC0.
        Class<?>[] targets = {ScanActivity.class, DialogActivity.class, LoadingActivity.class, ScanC0Activity.class};
        for (int i = 0; i < 4; i++) {
            Intent intent = new Intent(app, PreStartActivity.class).putExtra("Activity", i).putExtra("type", 1);
            // Only create() runs, so the target must be started from onCreate.
            Activity pre = Robolectric.buildActivity(PreStartActivity.class, intent).create().get();
            Intent target = shadowOf(pre).getNextStartedActivity();
            assertEquals(targets[i].getName(), target.getComponent().getClassName());
            // The type extra reaches the target unchanged.
            assertEquals(1, target.getIntExtra("type", 0));
        }
    }

    @Test
    public void scanC0OpensEveryScreenAndReactsToItsBroadcasts() {
        // codes[i] opens screens[i], and each code gets a fresh ScanC0Activity. For example, 1005
        // opens AddRobotInputWifiInfoFragment.
        int[] codes = {1001, 1002, 1003, 1004, 1005, 1007, 1008, 1009, 1010, 1011, 1012, 1013};
        Class<?>[] screens = {ScanRobotFragment.class, ScanNoResultFragment.class, ScanResultFragment.class,
                AddRobotConfirmFragment.class, AddRobotInputWifiInfoFragment.class, AddRobotErrorFragment.class,
                AddRobotSuccessFragment.class, AddRobotConnectingFragment.class, AddRobotConnFailedFragment.class,
                AddRobotUpdatingFragment.class, UpgrageRobotSuccessFragment.class, UpgrageRobotFailedFragment.class};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(screens[i], screen(scanC0(codes[i])));
        }
        // A single activity then receives a chain of broadcasts, starting from the no-result
        // screen that code 1002 opens.
        ScanC0Activity activity = scanC0(1002);
        broadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY, null);
        assertEquals(AddRobotConnectingFragment.class, screen(activity));
        ViewGroup waiting = (ViewGroup) activity.findViewById(Utils.getResourceIdByName("R.id.waiting_layout"));
        // The dots are the last child of waiting_layout on the connecting screen. They are
        // captured before leaving that screen so assertDotsStopped can check that they stopped.
        TextView dots = (TextView) waiting.getChildAt(waiting.getChildCount() - 1);
        broadcast(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS, null);
        assertEquals(UpgrageRobotSuccessFragment.class, screen(activity));
        assertDotsStopped(dots);
        broadcast(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED, null);
        assertEquals(UpgrageRobotFailedFragment.class, screen(activity));
        // The connect-failed broadcast carrying the robot's address brings up no dialog on this
        // screen.
        broadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED, "127.0.0.2");
        assertNull(ShadowDialog.getLatestDialog());
        broadcast(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsTheRobotAndTappingItConnects() throws Exception {
        ScanC0Activity activity = scanC0(1001);
        // The scan finds the robot over real sockets, so this waits in real time until the result
        // list is shown.
        waitFor(() -> screen(activity) == ScanResultFragment.class);
        ListView robots = (ListView) activity.findViewById(Utils.getResourceIdByName("R.id.robot_list"));
        // Each item is the robot's name, then two spaces, then its address.
        assertEquals("StandIn robot  127.0.0.2", robots.getAdapter().getItem(0));
        broadcast(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED, "127.0.0.9");
        assertNull(ShadowDialog.getLatestDialog());
        // A listed robot that fails to connect gets the reconnect prompt; its OK connects.
        robot.stop();
        // The robot was stopped just before this, so the connection attempt from this tap fails.
        robots.performItemClick(null, 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShowMessagAllDialog);
        // The robot must be back before OK is pressed, or the second attempt would fail like the
        // first.
        robot.start();
        ShadowDialog.getLatestDialog().findViewById(Utils.getResourceIdByName("R.id.show_message_confirm")).performClick();
        // Success finishes the activity and shows a custom toast whose text view is toast_text.
        waitFor(activity::isFinishing);
        assertEquals("Connected", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(Utils.getResourceIdByName("R.id.toast_text"))).getText().toString());
    }

    @Test
    public void loadingDialogClosesOnTheDismissBroadcastAndDotsStop() throws Exception {
        // a robot that takes the link but sends no heartbeat: the loading dialog stays up
        try (ServerSocket silent = new ServerSocket(GlobalConfig.TCP_LONG_LINKS_PORT, 1, InetAddress.getByName("127.0.0.3"))) {
            ScanC0Activity activity = scanC0(1003);
            ((ScanResultFragment) fragment(activity)).connectToRobotByIp("127.0.0.3");
            // connectToRobotByIp has just shown the loading dialog, so it is the latest dialog
            // Robolectric recorded.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // The dismiss broadcast hides the dialog, and its toast_waiting dots must stop as
            // well.
            broadcast(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
            assertFalse(loading.isShowing());
            assertDotsStopped(view(loading, "toast_waiting"));
        }
        // After the socket closes, a ShowMovePointToast is shown directly, and after 2 s its dots
        // must also be still.
        new ShowMovePointToast(app).makeText(0, 0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertDotsStopped((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(Utils.getResourceIdByName("R.id.toast_waiting")));
    }

    private ScanC0Activity sendWifi(String password) {
        // The path starts from the no-result screen: btn_add_robot, then btn_next to the WiFi
        // form, whose name field is filled from the SSID set in setUp.
        ScanC0Activity activity = scanC0(1002);
        click(activity, "btn_add_robot");
        click(activity, "btn_next");
        assertEquals("HomeNet", view(activity, "et_wifi_name").getText().toString());
        view(activity, "et_wifi_pas").setText(password);
        // Submitting the form must move straight to the connecting screen. What follows depends on
        // the robot's answer.
        click(activity, "btn_next");
        assertEquals(AddRobotConnectingFragment.class, screen(activity));
        return activity;
    }

    @Test
    public void addRobotEndsJoinedErrorOrUnanswered() throws Exception {
        // With answerWifi left true the robot joins, and robot.wifi records the SSID it was sent.
        ScanC0Activity joined = sendWifi("secret123");
        waitFor(() -> screen(joined) == AddRobotSuccessFragment.class);
        assertEquals("HomeNet", robot.wifi);
        click(joined, "btn_close");
        assertTrue(joined.isFinishing());

        // "short" has 5 characters, and with it the flow ends on the error screen.
        ScanC0Activity wrong = sendWifi("short");
        waitFor(() -> screen(wrong) == AddRobotErrorFragment.class);

        // With answerWifi false the robot does not reply, so the screen changes only on the app's
        // timeout.
        robot.answerWifi = false;
        ScanC0Activity silent = sendWifi("secret123");
        // After 39 s of looper time the connecting screen is still shown, and after 41 s the
        // failure screen is shown, so the timeout falls between the two.
        idle(39);
        assertEquals(AddRobotConnectingFragment.class, screen(silent));
        idle(2);
        assertEquals(AddRobotConnFailedFragment.class, screen(silent));
    }

    @Test
    public void scanActivityConnectsOrAsksForTheWifi() throws Exception {
        // With the robot up, ScanActivity finishes after starting LoadingActivity, and started()
        // hands that intent to the next start.
        ScanActivity scan = start(ScanActivity.class, null);
        waitFor(scan::isFinishing);
        LoadingActivity loading = start(LoadingActivity.class, started());
        // LoadingActivity is expected to finish and the keep-alive link to be up, so the wait
        // needs both.
        waitFor(() -> loading.isFinishing() && TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());

        // With the robot stopped, the same start ends in a launch with type 2 and the SSID as
        // wifiName instead.
        robot.stop();
        ScanActivity none = start(ScanActivity.class, null);
        waitFor(none::isFinishing);
        Intent ask = started();
        assertEquals(2, ask.getIntExtra("type", 0));
        assertEquals("HomeNet", ask.getStringExtra("wifiName"));
    }

    @Test
    public void dialogActivityTypes() throws Exception {
        DialogActivity dots = start(DialogActivity.class, new Intent(app, DialogActivity.class).putExtra("type", 1));
        // After 500 ms the dots animation has drawn its text, which at that moment ends in two
        // dots.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Please wait..", view(dots, "toast_waiting").getText().toString());
        broadcast(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
        assertTrue(dots.isFinishing());
        assertDotsStopped(view(dots, "toast_waiting"));

        // Type 2 is the WiFi form, which reads the network name from the wifiName extra. The same
        // intent is reused for three runs.
        Intent wifi = new Intent(app, DialogActivity.class).putExtra("type", 2).putExtra("wifiName", "HomeNet");
        DialogActivity back = start(DialogActivity.class, wifi);
        click(back, "btn_back");
        assertTrue(back.isFinishing());

        // Next: the loading screen waits while the robot joins and is connected.
        DialogActivity next = start(DialogActivity.class, wifi);
        view(next, "et_wifi_pas").setText("secret123");
        // btn_next with a password starts LoadingActivity, whose intent started() then returns.
        click(next, "btn_next");
        LoadingActivity loading = start(LoadingActivity.class, started());
        waitFor(() -> loading.isFinishing() && TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());

        // No answer in 40 s: the loading screen closes and a prompt (type 3) says so.
        robot.answerWifi = false;
        click(start(DialogActivity.class, wifi), "btn_next");
        LoadingActivity waiting = start(LoadingActivity.class, started());
        // Idling 41 s instead of 40 leaves a margin past the wait, so the loading screen has
        // surely finished and started the prompt.
        idle(41);
        assertTrue(waiting.isFinishing());
        DialogActivity prompt = start(DialogActivity.class, started());
        assertEquals("The robot did not answer", view(prompt, "tv_confirm_content").getText().toString());
        // btn_confirm closes the prompt.
        click(prompt, "btn_confirm");
        assertTrue(prompt.isFinishing());
    }
}

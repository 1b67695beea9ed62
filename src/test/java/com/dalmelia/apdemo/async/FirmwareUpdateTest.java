package com.dalmelia.apdemo.async;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import android.support.v4.app.FragmentManager;

import com.dalmelia.apdemo.activity.PreStartActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.braind.fragments.AddRobotUpdatingFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotSuccessFragment;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.HttpStandIn;
import standin.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RobotStandIn robot;

    /**
     * The TCP and UDP tasks come from static getAsyncTask() accessors and outlive the test, so
     * they are closed before the robot stops; otherwise the next test would find a live or stale
     * link.
     */
    @After
    public void tearDown() {
        TCPAsyncTask.getAsyncTask().disconnect();
        UDPAsyncTask.getAsyncTask().clear();
        robot.stop();
    }

    /**
     * Polls for up to 15 seconds of wall time. Each turn sleeps 20 ms for the network threads,
     * then advances the main looper by 20 ms so posted and delayed messages run; past the deadline
     * it fails with "timed out".
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("apdemo")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Asks the server about the connected robot's STM32 version, as RobotManager.CheckStmVersion does. */
    private void check() {
        // Clearing the log first means logged() sees only this check's lines, so a "code = 0" left
        // by an earlier check cannot satisfy a later wait.
        ShadowLog.clear();
        DalmeliaConnector.getConnector().checkBrainDVersion(DalmeliaConnector.getConnector().getConnectedRobotType(),
                TCPAsyncTask.getAsyncTask().getSTM32Version());
    }

    private Dialog waitForDialog() throws Exception {
        // ShadowDialog keeps the last dialog even after it closes, so isShowing is also required;
        // after a Cancel this waits for the next check's fresh dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog dialog, String id) {
        // The id is looked up by name, so "id_btn_cancel" becomes "R.id.id_btn_cancel"; idling
        // afterwards lets the click's handlers finish before the caller asserts.
        dialog.findViewById(Utils.getResourceIdByName("R.id." + id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offersNewerFirmwareChecksItsCrcAndSendsItToTheRobot() throws Exception {
        robot = new RobotStandIn("127.0.0.2", 8, tmp.newFolder("robot"));
        robot.start();
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        DalmeliaConnector.initialize(app);
        // Robolectric starts no service on bindService, so binds to DalmeliaService are answered
        // with the binder of a service set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalmeliaService.class),
                Robolectric.setupService(DalmeliaService.class).onBind(null));
        DalmeliaConnector.getConnector().reconnect("127.0.0.2");
        // Every check reads the robot type and STM32 version over this link, so nothing proceeds
        // until it is up.
        waitFor(() -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        File stm = new File(tmp.getRoot(), "data/stm");
        stm.mkdirs();
        HttpStandIn.start(stm.getParentFile());
        Files.write(new File(stm, "C0-1.0.0.1.bin").toPath(), new byte[]{1});

        // the robot runs the server's newest version: nothing offered
        check();
        waitFor(() -> logged("CheckeBrainDUpdateFunc code = 0"));
        assertNull(ShadowDialog.getLatestDialog());

        // a newer file whose CRC differs from the server's record: dropped after download
        byte[] firmware = new byte[4000];
        // A fixed seed gives the same 4000 bytes each run; they are compared at the end with what
        // the robot received.
        new java.util.Random(5).nextBytes(firmware);
        File newer = new File(stm, "C0-1.0.0.10.bin");
        Files.write(newer.toPath(), firmware);
        // This recorded value does not match these bytes, which is why the next wait expects
        // onError code 2.
        Files.write(new File(stm, "C0-1.0.0.10.bin.crc").toPath(), "12345".getBytes());
        check();
        waitFor(() -> logged("onError code = 2"));
        assertNull(ShadowDialog.getLatestDialog());

        // with the right CRC the dialog comes; Cancel closes it and sends nothing
        new File(stm, "C0-1.0.0.10.bin.crc").delete();
        check();
        Dialog dialog = waitForDialog();
        click(dialog, "id_btn_cancel");
        assertFalse(dialog.isShowing());
        // Cancel must neither start the updating screen nor transfer anything, so the robot's
        // folder gains no Dalmelia directory.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(robot.root, "Dalmelia").exists());

        // Update opens the updating screen and delivers the same bytes to the robot
        check();
        dialog = waitForDialog();
        click(dialog, "id_btn_update");
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(app).getNextStartedActivity();
        // the screen comes up later than a short transfer would take; its outcome still reaches it
        long later = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > later);
        // Robolectric only records started activities, so PreStartActivity is built from the
        // recorded intent, and its create starts ScanC0Activity, read right after.
        Robolectric.buildActivity(PreStartActivity.class, started).create();
        ActivityController<ScanC0Activity> screen = Robolectric.buildActivity(ScanC0Activity.class,
                shadowOf(app).getNextStartedActivity()).create().start();
        FragmentManager fragments = screen.get().getSupportFragmentManager();
        // Fragments added during create are committed asynchronously; running them now makes the
        // first one readable.
        fragments.executePendingTransactions();
        assertTrue(fragments.getFragments().get(0) instanceof AddRobotUpdatingFragment);
        screen.resume().visible();
        waitFor(() -> fragments.getFragments().get(0) instanceof UpgrageRobotSuccessFragment);
        // The robot stores the image under Dalmelia/Update with the server's file name, and its
        // bytes must equal the seeded firmware exactly.
        assertArrayEquals(firmware, Files.readAllBytes(new File(robot.root, "Dalmelia/Update/C0-1.0.0.10.bin").toPath()));
    }
}

/*
 * Exercises RobotManager's static calls as the game makes them, with Unity3DActivity as the
 * running launcher and a RobotStandIn at 127.0.0.2. Replies to the game appear as
 * "UnitySendMessage GameRoot" lines on standard output, which setUp copies into a buffer. waitFor
 * polls that buffer while advancing the main looper. The tests cover connecting, sending and
 * reconnecting, launcher lifecycle and returns, locale and asset lookups, and opening the login
 * screens.
 */
package com.example.demotest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.dalmelia.apdemo.activity.PreStartActivity;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.UserCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import standin.RobotStandIn;

/** The game's calls, made as the game makes them, with the launcher activity running. */
@RunWith(RobolectricTestRunner.class)
public class RobotManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Receives every byte printed during a test; background threads print too, so all access locks
     * on it.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private PrintStream console;
    private RobotStandIn robot;
    private Application app;
    private ActivityController<Unity3DActivity> launcher;

    @Before
    public void setUp() throws Exception {
        console = System.out;
        // Tees standard output: each byte still reaches the console and is also kept in sent, with
        // autoflush on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (sent) {
                    sent.write(b);
                }
            }
        }, true));
        // Rooted at the temp folder, so files the robot receives land under it, as
        // Dalmelia/Debug/level.bin does below.
        robot = new RobotStandIn("127.0.0.2", 8, tmp.getRoot());
        robot.start();
        app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // The "action" extra is the return target that the lifecycle test expects Return to open.
        launcher = Robolectric.buildActivity(Unity3DActivity.class,
                new Intent().putExtra("action", "game://back")).setup();
        RobotManager.Init(launcher.get());
    }

    @After
    public void tearDown() {
        TCPAsyncTask.getAsyncTask().disconnect();
        UDPAsyncTask.getAsyncTask().clear();
        robot.stop();
        System.setOut(console);
    }

    private String sent() {
        synchronized (sent) {
            return sent.toString();
        }
    }

    /**
     * Polls for up to 15 seconds for a GameRoot message starting with the given text, idling the
     * main looper 20 ms per turn; a timeout fails with "no " plus the message.
     */
    private void waitFor(String message) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!sent().contains("UnitySendMessage GameRoot " + message)) {
            assertTrue("no " + message, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The last OnUdpMsg the game got, decoded. */
    private byte[] lastUdpMessage() {
        // The text after the last "OnUdpMsg ", up to the first whitespace, is the Base64 payload,
        // so only the newest message is decoded.
        String[] parts = sent().split("OnUdpMsg ");
        return Base64.decode(parts[parts.length - 1].split("\\s")[0], Base64.DEFAULT);
    }

    @Test
    public void gameFindsCommandsSendsFilesAndReconnects() throws Exception {
        File file = tmp.newFile("level.bin");
        byte[] content = new byte[20000];
        new Random(3).nextBytes(content);
        Files.write(file.toPath(), content);
        RobotManager.StartSendFile((byte) 1, (byte) 3, "key", file.getPath());
        // With no robot chosen yet, sending a file fails at once with NoIP.
        waitFor("OnSendFile Failed:NoIP");

        RobotManager.Scan(8, 0, "1.0");
        // Scan opens PreStartActivity with activity_action 1001.
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(PreStartActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1001, scan.getIntExtra("activity_action", 0));

        RobotManager.IP = "127.0.0.2";
        RobotManager.ReConnect();
        waitFor("OnConnect OnConnect,success,111");
        waitFor("OnConnect OnKeeyLive,");
        // IP is cleared by the time the link is up, while GetRobotIP reports the address in use.
        assertNull(RobotManager.IP);
        assertEquals("127.0.0.2", RobotManager.GetRobotIP());
        assertEquals(8, RobotManager.getRobotType());
        assertEquals(3, RobotManager.getBrainVersion());
        // These are the type, brain version and STM32 version the RobotStandIn reports over the
        // new link.
        assertEquals("1.0.0.1", RobotManager.getStm32Version());

        // Reset so the waits below see only messages sent after this point.
        sent.reset();
        RobotManager.ReConnect(); // as after a pause: the game still gets each message once
        waitFor("OnConnect OnConnect,success,111");
        RobotManager.SendBytes(new byte[]{1, 2, 3});
        waitFor("OnUdpMsg ");
        // Raw bytes sent with SendBytes draw a reply whose byte 6 is 0xFF.
        assertEquals((byte) 0xFF, lastUdpMessage()[6]);
        sent.reset();
        RobotManager.Send(8, (byte) 5, (byte) 1, new byte[]{7, 9});
        waitFor("OnUdpMsg ");
        // n occurrences split into n+1 pieces, so this asserts exactly one reply for one Send.
        assertEquals(1, sent().split("OnUdpMsg").length - 1);
        byte[] reply = lastUdpMessage();
        // The reply carries 5, 1, 7, 9 back at indexes 10 to 13.
        assertArrayEquals(new byte[]{5, 1, 7, 9}, new byte[]{reply[10], reply[11], reply[12], reply[13]});

        RobotManager.StartSendFile((byte) 1, (byte) 3, "key", file.getPath());
        // Progress reaches 1.0 before success, and the robot saves the 20000 bytes under
        // Dalmelia/Debug by their file name.
        waitFor("OnSendFile Process:1.0");
        waitFor("OnSendFile Success");
        assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "Dalmelia/Debug/level.bin").toPath()));

        RobotManager.DisconnectAll();
        // DisconnectAll drops the keep-alive link, yet a later ReConnect must still work.
        assertFalse(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        sent.reset();
        RobotManager.ReConnect();
        waitFor("OnConnect OnConnect,success,111");
        robot.stop();
        // Stopping the robot while connected must reach the game as a disconnect.
        waitFor("OnConnect OnConnect,disconnect");
    }

    @Test
    public void launcherLifecycleReturnsReconnectsAndClosesItsLinks() throws Exception {
        assertTrue(RobotManager.canReturn());
        launcher.get().Return();
        assertEquals(Uri.parse("game://back"), shadowOf(app).getNextStartedActivity().getData());
        // an empty action, as the game sets it, is no action; a cancelled login brings no data
        RobotManager.returnAction = new String("");
        assertFalse(RobotManager.canReturn());
        launcher.get().Return();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A cancelled login result has null data and must be taken without a crash.
        launcher.get().onActivityResult(20, Activity.RESULT_CANCELED, null);

        launcher.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://robot?type=8&ip=127.0.0.2")));
        assertEquals("robot://", RobotManager.returnAction);
        assertEquals(8, RobotManager.robotType);
        launcher.pause().resume();
        waitFor("OnConnect OnConnect,success,111");

        // stopped with the screen off, then in the background: the links close each time
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        launcher.pause().stop();
        assertFalse(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        sent.reset();
        // Back on screen, restart and resume connect again.
        launcher.restart().resume();
        waitFor("OnConnect OnConnect,success,111");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getApplicationInfo().processName, 1, null);
        // IMPORTANCE_CACHED marks the process as in the background, the second case in which
        // stopping closes the links.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        launcher.pause().stop();
        assertFalse(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        launcher.destroy();
        // Destroying the launcher also stops DalmeliaService.
        assertEquals(DalmeliaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void localCallsFollowTheirRules() throws Exception {
        // Each row is language, country and expected result: zh-CN stays, Hong Kong maps to zh-TW,
        // Portuguese keeps its country only for BR and PT, and English drops the country.
        String[][] languages = {{"zh", "CN", "zh-CN"}, {"zh", "HK", "zh-TW"}, {"pt", "BR", "pt-BR"},
                {"pt", "PT", "pt-PT"}, {"pt", "AO", "pt"}, {"en", "US", "en"}};
        for (String[] language : languages) {
            Locale.setDefault(new Locale(language[0], language[1]));
            assertEquals(language[2], RobotManager.getLocalLanguage());
        }
        // Locale is process-wide, so it is reset before the asset check and any later test.
        Locale.setDefault(Locale.US);
        // The path is relative to the module directory; LoadAsset must return the asset's exact
        // bytes, and null for a missing one.
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/game_asset.txt").toPath()), "UTF-8"),
                new String(RobotManager.LoadAsset("game_asset.txt"), "UTF-8"));
        assertNull(RobotManager.LoadAsset("no_such_asset.txt"));
        assertEquals("1.0.0", RobotManager.getVersion());
    }

    @Test
    public void gameOpensTheLoginScreenAndTheUserCentre() {
        RobotManager.GotoUserLogin("game", "1.0", "key", "secret");
        ShadowActivity.IntentForResult login = shadowOf(launcher.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login screen is started for a result from the launcher with request code 10.
        assertEquals(10, login.requestCode);
        RobotManager.GotoUserCentre("game", "1.0");
        assertEquals(UserCenterActivity.class.getName(),
                shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }
}

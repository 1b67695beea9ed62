/*
 * Exercises the robot link end to end under Robolectric: UDP discovery, the TCP keep-alive
 * connection, loss and reconnect, screen-on reconnect through the service, UDP commands, listener
 * fan-out and file transfer. Each connector callback and each connect-success broadcast is written
 * into events as a short string, and tests wait until a given string appears. waitFor pairs real
 * sleeps for the network threads with main-looper idling for posted callbacks. connect treats the
 * link as up once a keep-alive with 64 in byte 5 has arrived.
 */
package com.dalmelia.apdemo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RobotStandIn robot;
    /**
     * Filled in arrival order by the listener and receiver from setUp. Tests read the order from
     * index 0 and clear the list between phases.
     */
    private final List<String> events = new ArrayList<>();
    private final DalmeliaConnector connector = DalmeliaConnector.getConnector();

    @Before
    public void setUp() throws Exception {
        robot = new RobotStandIn("127.0.0.2", 8, tmp.getRoot());
        robot.start();
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, little-endian as Android gives it
        dhcp.netmask = 0x000000FF;   // 255.0.0.0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        DalmeliaConnector.initialize(app);
        connector.setConnStateListener(new ConnectStateChangeCallback() {
            public void onStartConnect() { events.add("start"); }
            public void onSuccess(int type, String ip) { events.add("success " + type + " " + ip); }
            public void onFailure(int code, String ip) { events.add("failure " + ip); }
            public void onDiscontinue(int code) { events.add("lost " + code); }
            // Only byte 5 of each keep-alive is kept, and connect waits for the value 64.
            public void onKeepLive(byte[] data) { events.add("alive " + data[5]); }
        });
        // Records the broadcast sent on a successful connection, together with the robot's address
        // from the extras.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                events.add("broadcast " + intent.getStringExtra(ActivityConfigs.BUNDLE_KEY_ROBOT_IP));
            }
        }, new IntentFilter(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS));
    }

    @After
    public void tearDown() {
        // The task singletons are static, so the link is closed and UDP cleared before the robot
        // goes away, leaving no connection for the next test.
        TCPAsyncTask.getAsyncTask().disconnect();
        UDPAsyncTask.getAsyncTask().clear();
        robot.stop();
    }

    /**
     * Polls the same way as ScanScreensTest.waitFor, but the timeout message lists the events
     * gathered so far.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out, events " + events, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void connect(String ip) throws Exception {
        // reconnect(ip) starts the attempt, and the events then show start, success and
        // keep-alives.
        connector.reconnect(ip);
        waitFor(() -> events.contains("alive 64"));
    }

    @Test
    public void findsConnectsLosesAndRegainsTheRobot() throws Exception {
        List<Map<String, Object>> found = new ArrayList<>();
        boolean[] done = {false};
        // The callback runs once with every robot found, and done[0] marks that the search
        // finished.
        ScanQRAsyncTask.getAsyncTask().searchRobots(robots -> {
            found.addAll(robots);
            done[0] = true;
        });
        waitFor(() -> done[0]);
        assertArrayEquals(new byte[]{127, -1, -1, -1}, GlobalConfig.QUADS);
        assertEquals(1, found.size());
        assertEquals("127.0.0.2", found.get(0).get("ip"));
        // Type 8 is the value passed to the robot in setUp.
        assertEquals(8, found.get(0).get("type"));
        assertEquals("StandIn robot", found.get(0).get("name"));

        connect((String) found.get(0).get("ip"));
        // start must be the first event, before any success.
        assertEquals("start", events.get(0));
        assertTrue(events.contains("success 8 127.0.0.2"));
        assertTrue(events.contains("broadcast 127.0.0.2"));
        assertTrue(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        assertEquals("127.0.0.2", GlobalConfig.ROBOT_IP);
        assertEquals(3, TCPAsyncTask.getAsyncTask().getBrainVersion());
        assertEquals("1.0.0.1", TCPAsyncTask.getAsyncTask().getSTM32Version());
        assertEquals(8, connector.getConnectedRobotType());

        robot.stop();
        // Stopping the robot drops the link. onDiscontinue reports code 1, the keep-alive state
        // turns false, and ROBOT_IP is reset to an empty string.
        waitFor(() -> events.contains("lost 1"));
        assertFalse(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        assertEquals("", GlobalConfig.ROBOT_IP);

        events.clear();
        robot.start();
        // reconnect() with no address returns to the last robot even though ROBOT_IP is now empty.
        connector.reconnect();
        waitFor(() -> events.contains("alive 64"));
        assertTrue(events.contains("success 8 127.0.0.2"));
    }

    @Test
    public void screenOnReconnectsTheLastRobotThroughTheService() throws Exception {
        connect("127.0.0.2");
        robot.stop();
        waitFor(() -> events.contains("lost 1"));
        robot.start();
        events.clear();
        // create() registers the service's receivers, and sending screen off then screen on makes
        // the service reconnect to the last robot.
        Robolectric.buildService(DalmeliaService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> events.contains("alive 64"));
        assertTrue(GlobalConfig.IS_CARRY_OUT_OFF);
    }

    @Test
    public void startScanOpensTheScreenOfTheRobotSeries() {
        Application app = RuntimeEnvironment.getApplication();
        // Type 8 leads to PreStartActivity with Activity 3 and action 1001, which ScanScreensTest
        // maps to ScanC0Activity and ScanRobotFragment.
        ScanQRAsyncTask.getAsyncTask().setType(8);
        ScanQRAsyncTask.getAsyncTask().startScan(1, "1.0");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dalmelia.apdemo.activity.PreStartActivity", intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("Activity", 0));
        assertEquals(1001, intent.getIntExtra("activity_action", 0));
        // Type 52 also starts an activity, but without the Activity extra.
        ScanQRAsyncTask.getAsyncTask().setType(52);
        ScanQRAsyncTask.getAsyncTask().startScan(1, "1.0");
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("Activity"));
        // startScan also fills QUADS from the DHCP values, with the same bytes as after a search.
        assertArrayEquals(new byte[]{127, -1, -1, -1}, GlobalConfig.QUADS);
    }

    @Test
    public void udpCommandIsAnsweredAndAnUnansweredOneFails() throws Exception {
        connect("127.0.0.2");
        List<String> udp = new ArrayList<>();
        connector.addUdpListener(new UDPAsyncTask.UDPResultCallback() {
            public void onSuccess(InetAddress ip, int port, byte[] r) {
                udp.add(ip.getHostAddress() + ":" + port + " " + (r[5] & 0xFF) + " " + r[6]
                        + " " + r[10] + " " + r[11] + " " + r[12] + " " + r[13]);
            }
            public void onFailure(String msg) { udp.add("failure"); }
        });
        // nobody answers port 9997: the retries run out (this also opened our port 9999)
        int maxTime = UDPAsyncTask.MAX_TIME;
        // Lowering the static retry count to 2 makes the failure arrive quickly, and finally
        // restores it so later tests keep the normal count.
        UDPAsyncTask.MAX_TIME = 2;
        try {
            udp.clear();
            // Sent to port 9997, where nothing listens, with 9999 as the local port that the next
            // send also uses.
            UDPAsyncTask.getAsyncTask().sendOnceBroadcast("127.0.0.2", 9997, 9999, new byte[]{1, 2, 3});
            waitFor(() -> !udp.isEmpty());
            assertEquals("[failure]", udp.toString());
        } finally {
            UDPAsyncTask.MAX_TIME = maxTime;
        }

        udp.clear();
        // The reply line shows r[5] as unsigned (160 is 0xA0), r[10] and r[11] equal to the 0x05
        // and 0x01 passed in, and r[12] and r[13] echoing the payload {7, 9}.
        UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 9999, new byte[]{7, 9}, 8, 0x05, 0x01);
        waitFor(() -> !udp.isEmpty());
        assertEquals("[127.0.0.2:9999 160 0 5 1 7 9]", udp.toString());
    }

    @Test
    public void udpNewsReachesTheCameraAloneAndListenersThatLeave() throws Exception {
        UDPAsyncTask task = UDPAsyncTask.getAsyncTask();
        List<String> told = new ArrayList<>();
        task.addCamaraResultCallback(new UDPAsyncTask.UDPResultCallback() {
            public void onSuccess(InetAddress ip, int port, byte[] r) { told.add("camera " + port); }
            public void onFailure(String msg) { told.add("camera " + msg); }
        });
        InetAddress ip = InetAddress.getByName("127.0.0.2");
        // The camera callback gets both kinds of news: success with its port, and failure with its
        // message.
        task.notifyOnSuccess(ip, 40004, new byte[]{1});
        task.notifyOnFailure("lost");
        assertEquals("[camera 40004, camera lost]", told.toString());
        // Passing null removes the camera callback, so the listener checks below see no camera
        // entries.
        task.addCamaraResultCallback(null);

        // each listener leaves once told; every one of them is still told
        told.clear();
        for (int i = 0; i < 3; i++) {
            String name = "listener " + i;
            task.addUDPResultCallback(new UDPAsyncTask.UDPResultCallback() {
                public void onSuccess(InetAddress from, int port, byte[] r) {
                    told.add(name);
                    // A listener removing itself during notification must not make notifyOnSuccess
                    // skip or fail the next listener.
                    task.removeUDPResultCallback(this);
                }
                public void onFailure(String msg) { }
            });
        }
        // All three are told in the order they were added, even though each one leaves during the
        // call.
        task.notifyOnSuccess(ip, 9999, new byte[]{1});
        assertEquals("[listener 0, listener 1, listener 2]", told.toString());
    }

    @Test
    public void fileArrivesWholeWithProgress() throws Exception {
        connect("127.0.0.2");
        File file = tmp.newFile("game.bin");
        // 40000 random bytes from seed 1, sent in chunks so that three progress updates arrive.
        byte[] content = new byte[40000]; // three chunks
        new Random(1).nextBytes(content);
        Files.write(file.toPath(), content);
        List<Float> progress = new ArrayList<>();
        byte[][] reply = {null};
        // The local file goes to /Dalmelia/Debug/game.bin on the robot, which places it under the
        // robot's temporary root.
        TCPAsyncTask.getAsyncTask().sendFileMessage((byte) 1, (byte) 3, file.getPath(), "/Dalmelia/Debug/game.bin",
                new SendFileAsyncTask.SendFileCallBack() {
                    public void updateProgress(float p) { progress.add(p); }
                    public void onSuccess(byte[] msg) { reply[0] = msg; }
                    public void onFailure(int errorNo, String strMsg) { events.add("file failed " + strMsg); }
                });
        waitFor(() -> reply[0] != null || events.contains("file failed"));
        // Bytes 5 and 6 of the reply must be 0xA0 and 3. The 3 matches the (byte) 3 passed as the
        // second argument.
        assertEquals((byte) 0xA0, reply[0][5]);
        assertEquals(0x03, reply[0][6]);
        assertEquals(3, progress.size());
        // The last progress value must be exactly 1.
        assertEquals(1f, progress.get(2), 0f);
        // The bytes the robot wrote must equal the original content byte for byte.
        assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "Dalmelia/Debug/game.bin").toPath()));
    }
}

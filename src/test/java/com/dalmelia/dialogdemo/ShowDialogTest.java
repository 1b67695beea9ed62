/*
 * Tests the app-update flow of ShowDialog. loadVersion asks HttpStandIn for the newest APK in its
 * apk folder and shows a dialog when that APK is newer. The dialog's positive button hands the
 * download to DownFileThread, which saves the file and starts its install. Background threads are
 * joined or polled, and the main looper is idled so their posted UI work runs.
 */
package com.dalmelia.dialogdemo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShowDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts the server on a fresh temp folder with an empty apk folder, so only
        // files the test writes are on offer.
        HttpStandIn.start(tmp.getRoot());
        tmp.newFolder("apk");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(Activity.class);
    }

    /** Runs the check as RobotManager.ShowUpgradeDialog("out") does and waits for its answer. */
    private void loadVersion() throws Exception {
        ShowDialog.getDialog().loadVersion(activity, "out");
        // The lookup runs on a thread named "loadVersion". Joining it lets the answer complete,
        // and idling afterwards runs the dialog work it posts to the main thread; if that thread
        // has already ended, nothing is joined.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("loadVersion")) t.join(10000);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        byte[] bytes = new byte[5000];
        new Random(1).nextBytes(bytes);
        // The version in this name must rank as newer, unlike the -1-1.0.0 name in the last test,
        // which counts as equal.
        String name = "com.dalmelia.learn.k0brain-2-1.1.0.apk";
        Files.write(new File(tmp.getRoot(), "apk/" + name).toPath(), bytes);

        loadVersion();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent install = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, idling the main looper each turn,
        // until the download has started its install activity.
        for (int i = 0; i < 100 && install == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The APK is saved under Android/data/Dalmelia with the server's file name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/Dalmelia/" + name);
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file://" + saved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void anApkOfUnknownLengthIsInstalledWhenItEnds() throws Exception {
        byte[] bytes = new byte[5000];
        new Random(4).nextBytes(bytes);
        // The handler is mounted under Constant.DOWNLOAD_APK so that DownFileThread, given only
        // the file name, is expected to reach it.
        HttpStandIn.start(tmp.getRoot()).createContext(Constant.DOWNLOAD_APK + "/unknown-length.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        DownFileThread thread = new DownFileThread(activity, "K0", "unknown-length.apk", activity.getPackageName(), "out");
        thread.start();
        thread.join(10000);
        assertArrayEquals(bytes, Files.readAllBytes(thread.getApkFile().toPath()));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nothingIsShownForAnEqualVersionOrAServerThatIsDown() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // An exception on a background thread would otherwise only be printed; collecting it lets
        // the test fail when a lookup against a missing server crashes.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        Files.write(new File(tmp.getRoot(), "apk/com.dalmelia.learn.k0brain-1-1.0.0.apk").toPath(), new byte[10]);
        loadVersion();
        assertNull(ShadowDialog.getLatestDialog());

        // With the server stopped, the lookup cannot connect and must end quietly, with no dialog
        // and no uncaught exception.
        HttpStandIn.stop();
        loadVersion();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(crashes.isEmpty());
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}

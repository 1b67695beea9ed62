/*
 * Runs DownFileThread against HttpStandIn for an APK twice, once with a known length and once with
 * a chunked response. Each run checks the file saved under external storage and the install intent
 * the thread starts.
 */
package com.dalmelia.apdemo.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownFileThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsTheApkAndStartsItsInstall() throws Exception {
        // The server root is the temp folder, so the APK written into its apk subfolder is what
        // the URL below is expected to return.
        HttpStandIn.start(tmp.getRoot());
        byte[] bytes = new byte[3000];
        new Random(2).nextBytes(bytes);
        Files.write(tmp.newFolder("apk").toPath().resolve("Scratch-3-2.0.apk"), bytes);
        // The file is saved under external storage, which must therefore report itself mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();

        // The saved file takes its name from the third argument, not from the URL.
        DownFileThread thread = new DownFileThread(app,
                "https://www.downloads.example:81/application/views/app/checkedapp/Scratch-3-2.0.apk", "Scratch.apk");
        thread.start();
        // The 10-second cap keeps a stuck download from hanging the run; the asserts then fail
        // instead.
        thread.join(10000);

        assertArrayEquals(bytes, Files.readAllBytes(thread.getApkFile().toPath()));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/Dalmelia/Scratch.apk"),
                thread.getApkFile());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("file://" + thread.getApkFile(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDownloadOfUnknownLengthIsInstalledWhenItEnds() throws Exception {
        byte[] bytes = new byte[5000];
        new Random(3).nextBytes(bytes);
        // Without a length the thread cannot tell the size in advance, so it must read to the end
        // of the stream before installing.
        HttpStandIn.start(tmp.getRoot()).createContext("/unknown-length.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();

        DownFileThread thread = new DownFileThread(app, "https://www.downloads.example:81/unknown-length.apk", "Scratch.apk");
        thread.start();
        thread.join(10000);

        assertArrayEquals(bytes, Files.readAllBytes(thread.getApkFile().toPath()));
        assertEquals("file://" + thread.getApkFile(), shadowOf(app).getNextStartedActivity().getDataString());
    }
}

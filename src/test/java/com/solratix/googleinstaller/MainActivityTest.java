/*
 * Robolectric tests drive MainActivity against a local HttpServer that serves a hash body and a
 * zip archive in 4 KB chunks, honours Range, and records each path with its Range header.
 * startInstall points DownloadManager's static URLs at the server, clicks the button, and starts
 * the FileDownloader service. await then runs the main looper until a condition holds. zip()
 * builds archives whose install.sh line makes the install succeed, fail or wait on the test. setUp
 * resets the static DownloadType, and tearDown stops the server and deletes downloaded and
 * unpacked files, so no test sees another's state.
 */
package com.solratix.googleinstaller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Parent of the folder named in DownloadManager.dataLocalPath.
     */
    private static final File DEVICE_TMP = new File("/data/local/tmp");

    private HttpServer server;
    /**
     * Server handler threads add entries while the test thread reads them, so the list must
     * tolerate concurrent access.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        // DownloadType is static and keeps its value across tests in the same JVM.
        DownloadManager.DownloadType = 0;
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // the next test starts on a clean device
        new ProcessBuilder("rm", "-rf", DEVICE_TMP + "/mygapps", DownloadManager.mSinglePath,
                DownloadManager.mSinglePathHash, DownloadManager.unzipPath).start().waitFor();
    }

    @Test
    public void startWithoutPlayStoreOffersInstall() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.tv_install_start), activity.btButton.getText().toString());
        assertEquals(View.GONE, activity.llProgress.getVisibility());
    }

    @Test
    public void startWithPlayStoreInstalledIgnoresClicks() {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vending);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The assertions after the click show that no download task was created.
        activity.btButton.performClick();

        assertEquals(activity.getString(R.string.tv_install_success), activity.btButton.getText().toString());
        assertNull(activity.downloadManager.singleTask);
        assertEquals(View.GONE, activity.llProgress.getVisibility());
    }

    @Test
    public void clickDownloadsUnpacksAndInstalls() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File mark = new File(dir, "installed"), running = new File(dir, "running"), answer = new File(dir, "answer");
        // install.sh succeeds only if the screen answers while it runs
        startInstall(zip("touch " + running + "; for i in $(seq 50); do [ -f " + answer + " ] && break; sleep 0.1; done; "
                + "[ -f " + answer + " ] && touch " + mark));

        // Handshake: wait until the script has touched running, then create answer while the
        // script is still polling for it.
        await(running::exists);
        answer.createNewFile();
        await(() -> activity.tipDialog != null && activity.tipDialog.isShowing());

        // The first request is the hash and the last one is the archive.
        assertTrue(requests.get(0).startsWith("/hash") && requests.get(requests.size() - 1).startsWith("/zip"));
        assertTrue(mark.exists());
        assertTrue(activity.pgProgress.getProgress() > 0);
        // The text view shows the bar's value plus "%", for example 100 and "100%".
        assertEquals(activity.pgProgress.getProgress() + "%", activity.tvRight.getText().toString());
        activity.tipDialog.findViewById(R.id.bt_yes).performClick();
        assertFalse(activity.tipDialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogNoClosesDialogAndScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showDialog();

        activity.tipDialog.findViewById(R.id.bt_no).performClick();

        assertFalse(activity.tipDialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickPausesArchiveAndNextClickResumesIt() throws Exception {
        startInstall(zip("true"));
        // Waits until the archive is being fetched from byte 0 and DownloadType is 1, so the next
        // click lands mid-download.
        await(() -> requests.contains("/zip bytes=0-") && DownloadManager.DownloadType == 1);

        activity.btButton.performClick();

        assertEquals(activity.getString(R.string.tv_tip_pause), activity.tvLeft.getText().toString());
        assertEquals(activity.getString(R.string.tv_install_start), activity.btButton.getText().toString());
        // a user taps again a moment later: FileDownloader fails a task restarted while its paused run winds down
        Thread.sleep(1000);
        activity.btButton.performClick();
        await(() -> activity.tipDialog != null && activity.tipDialog.isShowing());
        // The resumed request must start past byte 0, such as "/zip bytes=8192-". The pattern
        // [1-9]\d* rules out a restart from 0.
        assertTrue(requests.toString(), requests.get(requests.size() - 1).matches("/zip bytes=[1-9]\\d*-"));
    }

    @Test
    public void failedDownloadShowsToast() throws Exception {
        // A null archive makes the server answer 404 for every path except /hash.
        startInstall(null);

        await(() -> "文件下载失败,请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void brokenArchiveShowsUnpackFailureAndOffersRetry() throws Exception {
        byte[] whole = zip("true");
        // Halving the archive drops the zip end records, so it cannot be unpacked.
        startInstall(Arrays.copyOf(whole, whole.length / 2));

        await(() -> "解压失败，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.tv_install_start), activity.btButton.getText().toString());
    }

    @Test
    public void archiveEntryOutsideItsFolderFailsUnpackAndIsNotWritten() throws Exception {
        // The test checks that the "../" entry leaves no file in the save folder.
        File outside = new File(DownloadManager.mSaveFolder, "outside.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("mygapps/"));
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write(1);
        }
        startInstall(bytes.toByteArray());

        await(() -> "解压失败，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(outside.exists());
    }

    @Test
    public void failingInstallScriptShowsInstallFailureAndNextClickTriesAgain() throws Exception {
        startInstall(zip("exit 3"));

        await(() -> "安装失败，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.tv_install_start), activity.btButton.getText().toString());
        // Counts the requests made so far, so that requests.get(served) is the first request of
        // the retry. It must be the archive, not the hash.
        int served = requests.size();
        ShadowToast.reset();
        activity.btButton.performClick();
        await(() -> "安装失败，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requests.get(served).startsWith("/zip"));
    }

    /**
     * Serves the hash and the archive (404 when null) slowly, honouring Range, then clicks the button.
     */
    private void startInstall(byte[] zip) throws IOException {
        // Port 0 lets the system pick a free port. It is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + range);
            // Every path other than /hash gets the archive.
            byte[] body = path.equals("/hash") ? "0123456789abcdef".getBytes() : zip;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // FileDownloader always asks for a range
            int from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            exchange.sendResponseHeaders(206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    out.flush();
                    // 20 ms per 4 KB chunk stretches a roughly 96 KB archive over about half a
                    // second. That is long enough to pause it and to see progress.
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client paused
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        DownloadManager.zipHashUrl = base + "/hash";
        DownloadManager.zipUrl = base + "/zip";
        DEVICE_TMP.mkdirs();
        // a device has room to store the download
        ShadowStatFs.registerStats(DownloadManager.mSaveFolder, 1024, 1024, 1024);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.btButton.performClick();
        // the host starts the download service that FileDownloader asked for
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
    }

    /**
     * An archive holding mygapps/install.sh, which runs the given line, and some data to download.
     */
    private static byte[] zip(String installLine) throws IOException {
        // Entries are a folder, an install.sh made of a shebang plus the given line, and a data
        // file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("mygapps/"));
            zip.putNextEntry(new ZipEntry("mygapps/install.sh"));
            zip.write(("#!/bin/sh\n" + installLine + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("mygapps/data.bin"));
            byte[] data = new byte[96 * 1024];
            // Seed 1 gives the same bytes on every run. Random bytes barely compress, so the
            // archive stays near 96 KB.
            new Random(1).nextBytes(data);
            zip.write(data);
        }
        return bytes.toByteArray();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 seconds. The failure message carries the requests seen and the latest
        // toast.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out: " + requests + ", toast " + ShadowToast.getTextOfLatestToast(),
                    System.currentTimeMillis() < end);
            // Advancing the main looper by 100 ms lets posted UI callbacks and dialogs run between
            // checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}

/*
 * Robolectric tests of the download manager screen against a local HTTP server that serves one
 * fixed block of random bytes and honours Range headers. Each test launches the activity by
 * intent, then idles the main looper until a row's button shows the expected drawable. It then
 * checks row text, stored rows, file contents, started activities and the Range headers the server
 * received. Setting hold makes whole-file requests stall halfway, so a download can be caught
 * running and paused; the teardown releases a stalled request and stops the server.
 */
package com.mironix.browser.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jesgoo.browser.R;
import com.mironix.browser.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadMgrActivityTest {

    /**
     * Static, so it keeps counting across the test instances of one JVM; its value goes into base.
     */
    private static int run;
    /**
     * 300000 bytes, which a row shows as 0.29M.
     */
    private final byte[] body = new byte[300000];
    /**
     * Collects every Range header received, with a plain request recorded as the string null;
     * server threads add to it while the test reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    // While held, a whole-file request sends its first half, then waits for the test's end.
    private final Semaphore release = new Semaphore(0);
    private boolean hold;
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // A fixed seed gives the same body every run, so files can be compared byte for byte.
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Strips every non-digit, so bytes=150000- gives 150000; only an open-ended range of
            // this form is understood.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The length is what remains from the offset, for example 150000 for bytes=150000-; a
            // request with a Range gets 206, any other gets 200.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            OutputStream out = exchange.getResponseBody();
            // Only requests starting at 0 stall, so a resumed request is served in full.
            if (hold && from == 0) {
                out.write(body, 0, body.length / 2);
                out.flush();
                release.acquireUninterruptibly();
            } else {
                out.write(body, from, body.length - from);
            }
            exchange.close();
        });
        server.start();
        // The activity's downloaders outlive a test: each run gets URLs of its own.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/r" + (run++) + "/";
    }

    @After
    public void stop() {
        // Lets one stalled handler finish so the server can stop at once.
        release.release();
        server.stop(0);
    }

    static ActivityController<DownloadMgrActivity> launch(String url, long contentLength) {
        // Without a url the activity opens with only the stored rows; the length goes in as a long
        // extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadMgrActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
            intent.putExtra("contentLength", contentLength);
        }
        return Robolectric.buildActivity(DownloadMgrActivity.class, intent).setup();
    }

    static int rowCount(DownloadMgrActivity activity) {
        return ((ListView) activity.findViewById(R.id.downloadListView)).getAdapter().getCount();
    }

    static DownloadMgrActivity.ViewHolder row(DownloadMgrActivity activity, int position) {
        ListView list = activity.findViewById(R.id.downloadListView);
        // Builds a fresh view on each call, so the holder reflects the adapter's current data.
        return (DownloadMgrActivity.ViewHolder) list.getAdapter().getView(position, null, list).getTag();
    }

    /** The drawable the row's button shows: pause, resume, remove, or 0 for none. */
    static int button(DownloadMgrActivity.ViewHolder holder) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, for comparing
        // with R.drawable ids.
        return holder.pauseContinue.getDrawable() == null ? 0
                : shadowOf(holder.pauseContinue.getDrawable()).getCreatedFromResId();
    }

    static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Sleeps, then idles the main looper so messages posted from download threads get handled;
        // on timeout it returns false instead of throwing.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private DownloadMgrActivity.ViewHolder finish(DownloadMgrActivity activity, int position) throws Exception {
        // A row counts as finished once its button shows the remove drawable.
        assertTrue(idleUntil(() -> button(row(activity, position)) == R.drawable.mgr_remove, 20000));
        return row(activity, position);
    }

    private void assertFile(String name) throws Exception {
        // Comparing the whole file to body also checks that a resumed download joined both halves
        // at the right offset.
        assertArrayEquals(body, Files.readAllBytes(new File(Util.DOWNLOAD_PATH + name).toPath()));
    }

    @Test
    public void opensWithStoredDownloadsAndUsage() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 1024, 1024);
        Dao dao = new Dao(RuntimeEnvironment.getApplication());
        // 150000 of 300000 bytes makes a paused row; 10 of 10 makes a finished one.
        dao.insert(base + "half.zip", body.length, 150000);
        dao.insert(base + "done.zip", 10, 10);
        dao.closeDb();

        ActivityController<DownloadMgrActivity> controller = launch(null, 0);
        DownloadMgrActivity activity = controller.get();

        assertEquals("SD卡：4.0M / 0.01G", ((TextView) activity.findViewById(R.id.usageInfo)).getText().toString());
        assertEquals(2, rowCount(activity));
        DownloadMgrActivity.ViewHolder holder = row(activity, 0);
        assertEquals("half.zip", holder.fileName.getText().toString());
        // The finished row's view, reused for the paused row, no longer opens the finished file.
        ListView list = activity.findViewById(R.id.downloadListView);
        // Binds row 0 into the view built for row 1; clicking it must start no activity.
        list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("0.14M/0.29M", holder.sizeInfo.getText().toString());
        assertEquals(R.drawable.mgr_redownload_icon, button(holder));

        // Resuming a stored download asks only for the bytes it lacks.
        holder.pauseContinue.performClick();
        // The resume click started the activity again with the URL, and passing that intent back
        // through newIntent starts the transfer.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        finish(activity, 0);
        // Only one request, for the missing half, reached the server.
        assertEquals(List.of("bytes=150000-"), ranges);
    }

    @Test
    public void downloadsFromIntentAndOpensTheFile() throws Exception {
        ActivityController<DownloadMgrActivity> controller = launch(base + "a.apk", body.length);
        DownloadMgrActivity activity = controller.get();
        DownloadMgrActivity.ViewHolder holder = finish(activity, 0);
        assertEquals("a.apk", holder.fileName.getText().toString());
        assertEquals("0.29M/0.29M", holder.sizeInfo.getText().toString());
        assertFile("a.apk");
        // The finished apk was handed to the system as a view intent of its file with the
        // package-archive type.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(new File(Util.DOWNLOAD_PATH + "a.apk")), opened.getData());
        assertEquals("application/vnd.android.package-archive", opened.getType());

        // A second URL arriving by newIntent adds a second row instead of replacing the first.
        controller.newIntent(new Intent().putExtra("url", base + "b.txt").putExtra("contentLength", (long) body.length));
        assertEquals("b.txt", finish(activity, 1).fileName.getText().toString());
        assertEquals(2, rowCount(activity));
        assertFile("b.txt");
    }

    @Test
    public void pausesAndResumesWithRange() throws Exception {
        // Stalls the first request halfway, keeping the download running long enough to pause.
        hold = true;
        ActivityController<DownloadMgrActivity> controller = launch(base + "c.bin", body.length);
        DownloadMgrActivity activity = controller.get();
        assertTrue(idleUntil(() -> button(row(activity, 0)) == R.drawable.mgr_pause_icon, 20000));
        // Repeating the URL of a running download adds no row.
        controller.newIntent(new Intent().putExtra("url", base + "c.bin"));
        assertEquals(1, rowCount(activity));

        row(activity, 0).pauseContinue.performClick();
        // After the pause, the button offers resume.
        assertEquals(R.drawable.mgr_redownload_icon, button(row(activity, 0)));
        row(activity, 0).pauseContinue.performClick();
        Intent resume = shadowOf(activity).getNextStartedActivity();
        assertEquals(base + "c.bin", resume.getStringExtra("url"));
        controller.newIntent(resume);

        finish(activity, 0);
        // One request to start, the repeated intent none, the resume one with a Range.
        assertEquals(2, ranges.size());
        // The resume offset must be nonzero; its exact value depends on how much was read before
        // the pause.
        assertTrue(ranges.get(1), ranges.get(1).matches("bytes=[1-9][0-9]*-"));
        assertFile("c.bin");
    }

    @Test
    public void deletesFinishedRowOnlyWhenConfirmed() throws Exception {
        DownloadMgrActivity activity = launch(base + "d.bin", body.length).get();
        // Clicking a finished row's button asks for confirmation first; cancelling keeps the row.
        finish(activity, 0).pauseContinue.performClick();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rowCount(activity));

        row(activity, 0).pauseContinue.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rowCount(activity));
        // A fresh launch without a url shows no rows, so the delete also reached the stored table.
        assertEquals(0, rowCount(launch(null, 0).get()));
    }

    @Test
    public void clearsAllOrToastsWhenEmpty() throws Exception {
        DownloadMgrActivity activity = launch(base + "e.bin", body.length).get();
        finish(activity, 0);
        // Clear all also asks first; confirming empties both the list and the stored table.
        activity.findViewById(R.id.clearAll).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rowCount(activity));
        assertEquals(0, rowCount(launch(null, 0).get()));

        // With nothing left, clear all shows a toast instead of a dialog.
        activity.findViewById(R.id.clearAll).performClick();
        assertEquals("无下载内容清除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatsUsageByUnit() {
        String path = "/sdcard-test";
        // Each pair is a block size and a block count, used as the total, free and available
        // counts.
        int[][] cases = { { 4, 4 }, { 4, 3 }, { 2048, 1024 }, { 1 << 21, 1 << 20 } };
        String[] expected = { "SD卡：0B / 0.0G", "SD卡：4.0K / 0.0G", "SD卡：4.0M / 0.01G", "SD卡：4.0G / 8.0G" };
        for (int i = 0; i < cases.length; i++) {
            ShadowStatFs.registerStats(path, cases[i][0], cases[i][1], cases[i][1]);
            assertEquals(expected[i], DownloadMgrActivity.getUsageInfo(path));
        }
    }

    private static void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Idling runs whatever the button click posted to the main looper before the test checks
        // the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.baidu.mobads.remote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.mobads.remote.download.DownloaderManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.util.ReflectionHelpers;

/**
 * The tests' loopback HTTP server: one file at every path, Range requests answered with their
 * part; with holdAt set, an answer stops at that byte until release(). The folders of the code's fixed
 * download path that were not there when it started are removed at stop(), once the test has emptied them.
 */
public class FileServer {
    /**
     * 300 KiB (307200 bytes), filled from seed 9, so the content is the same on every run.
     */
    public final byte[] file = new byte[300 * 1024];
    /**
     * Synchronized: server threads add to it while the test thread reads it.
     */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    public volatile int holdAt = -1;
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;
    private final List<File> made = new ArrayList<File>();

    public FileServer() throws IOException {
        // Collects the missing folders deepest first, so stop() deletes children before parents. A
        // folder that still holds files fails to delete and stays.
        for (File f = new File("/mnt/sdcard/bddownload"); !f.exists(); f = f.getParentFile()) {
            made.add(f);
        }
        new Random(9).nextBytes(file);
        // Port 0 takes any free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        // substring(6) skips "bytes=", so "bytes=1024-" resumes at 1024. Any end of the range is
        // ignored, and the answer always runs to the end of the file.
        int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
        exchange.sendResponseHeaders(range == null ? 200 : 206, file.length - from);
        OutputStream out = exchange.getResponseBody();
        // holdAt is read once, so a change during an answer cannot split it twice.
        int hold = holdAt;
        // Only held when the hold point lies past the start; a resume at or after it is sent
        // whole.
        if (hold > from) {
            out.write(file, from, hold - from);
            out.flush();
            try {
                released.await();
            } catch (InterruptedException e) {
                // Interrupted while held: the rest of the answer is never sent.
                return;
            }
            from = hold;
        }
        out.write(file, from, file.length - from);
        out.close();
    }

    public void release() {
        released.countDown();
    }

    public void stop() {
        // Released first, so a held handler does not block the server's stop.
        release();
        server.stop(0);
        for (File f : made) {
            f.delete();
        }
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, true);
    }

    /**
     * Waits, without running the main looper, until a resumable download's task has saved its status,
     * then until that task ends (it holds the manager's lock to its end), so that it finishes the download
     * itself if it can, not while the main looper does.
     */
    public static void awaitDownloadThread(Callable<Boolean> saved) throws Exception {
        waitFor(saved, false);
        // The empty block returns once the download task gives up the manager's lock.
        synchronized (ReflectionHelpers.<Object>getStaticField(DownloaderManager.class, "lock")) {
        }
    }

    /** Waits for the condition (20 s at most), running the main looper meanwhile if idle is set. */
    public static void waitFor(Callable<Boolean> condition, boolean idle) throws Exception {
        // 400 rounds of 50 ms make the 20 s limit.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(50);
        }
        // Checked once more, so a condition met during the last sleep still passes.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}

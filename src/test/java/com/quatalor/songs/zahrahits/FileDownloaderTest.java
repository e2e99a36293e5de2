package com.quatalor.songs.zahrahits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.quatalor.songs.zahrahits.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private final List<Intent> received = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
            BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
    /**
     * Every test writes the same file in the app's files directory.
     */
    private final File target = new File(Host.context().getFilesDir(), "track.mp3");

    private Intent request(String url) {
        Intent intent = new Intent(Host.context(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        intent.putExtra(PREFIX + "extra.TO_PATH", target.getAbsolutePath());
        intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        // The page served as text/html; charset=utf-8 is expected to be refused by its bare type.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra("request", "r1");
        return intent;
    }

    private void run(Intent intent) {
        Host.start(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsToPathAndReportsWithRequestExtras() throws Exception {
        byte[] body = "ID3 audio bytes".getBytes();
        HttpServer server = Host.serve(200, "audio/mpeg", body);
        run(request(Host.url(server, "/a.mp3")));
        server.stop(0);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), Host.actions(received));
        for (Intent intent : received) {
            assertEquals("r1", intent.getStringExtra("request"));
        }
        // The body is small enough for a single progress report, equal to its full length.
        assertEquals(body.length, received.get(1).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(target.getAbsolutePath(), received.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void httpErrorsUnacceptableTypesAndMissingParametersReportError() throws Exception {
        HttpServer missing = Host.serve(404, "audio/mpeg", "gone".getBytes());
        HttpServer page = Host.serve(200, "text/html; charset=utf-8", "<html></html>".getBytes());
        run(request(Host.url(missing, "/a.mp3")));
        run(request(Host.url(page, "/a.mp3")));
        // Without FROM_URI the service sends error_invalid_parameters and no DOWNLOADING first.
        run(new Intent(Host.context(), FileDownloader.class).putExtra(PREFIX + "extra.TO_PATH", target.getAbsolutePath()));
        missing.stop(0);
        page.stop(0);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), Host.actions(received));
        assertTrue(received.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(received.get(3).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(Host.context().getString(R.string.error_invalid_parameters),
                received.get(4).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheNextOneRuns() throws Exception {
        // requested opens once the server sees the first request; cancelled holds its response
        // until the cancel is sent, so the download is mid-flight when cancelled.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("abcd".getBytes());
            exchange.close();
        });
        server.start();
        String url = Host.url(server, "/slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request(url))
                .create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        String next = Host.url(server, "/next.mp3");
        // A second request with start id 2 waits behind the blocked first one.
        controller.get().onStartCommand(request(next), 0, 2);
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", url);
        controller.get().onStartCommand(cancel, 0, 3);
        // The cancel names the first URL; the service must keep running for the queued request.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        cancelled.countDown();
        // After the response is released, worker threads are drained before the main looper
        // delivers the broadcasts.
        Host.idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
        List<String> actions = Host.actions(received);
        assertTrue(actions.contains("CANCELLED"));
        // Exactly one DOWNLOADED, and it is for next, so the cancelled download never reports one.
        assertEquals(actions.indexOf("DOWNLOADED"), actions.lastIndexOf("DOWNLOADED"));
        assertEquals(next, received.get(actions.indexOf("DOWNLOADED")).getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void cancelWithNothingRunningReportsOnlyCancelled() {
        // With nothing running, a cancel still broadcasts CANCELLED once.
        run(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, Host.context(), FileDownloader.class));
        assertEquals(Arrays.asList("CANCELLED"), Host.actions(received));
    }
}

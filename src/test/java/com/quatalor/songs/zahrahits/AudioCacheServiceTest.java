/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a local HTTP server. A download
 * passes through status broadcasts to a cached file and a saved cache, a failed one reports ERROR,
 * the current cache file saves, reloads and merges, and a full map drops its least recently used
 * entry. received collects each broadcast of the listed actions in order, and statuses pulls the
 * STATUS extra from each so whole sequences can be compared. setUp registers and selects
 * cache.json, then clears whatever its loading broadcast, so each test starts with an empty
 * record.
 */
package com.quatalor.songs.zahrahits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.quatalor.songs.zahrahits.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private final Application app = (Application) Host.context();
    /**
     * The assertions compare these by their last name part, such as STATUS_CHANGE or SAVED.
     */
    private final List<Intent> received = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED",
            BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED",
            BROADCAST + "LOADED");
    private final byte[] body = "mp3 bytes".getBytes();
    private HttpServer server;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = Host.serve(200, "audio/mpeg", body);
        url = Host.url(server, "/song.mp3");
        service = (AudioCacheService) Host.running(AudioCacheService.class).get();
        // The file is registered before it is made current.
        AudioCacheService.registerCache("cache.json", null);
        service.setCurrentFile("cache.json", true);
        // Lets the load of cache.json finish, so its broadcasts are cleared below rather than
        // counted in a test.
        Host.runUntilQuiet();
        received.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        }
        return statuses;
    }

    private Intent cacheAction(String action) {
        // An explicit intent naming the action, so each call reaches the service's onStartCommand.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void run(Intent intent) {
        Host.start(intent);
        Host.runUntilQuiet();
    }

    @Test
    public void downloadCachesTheTrackSavesTheCacheAndPlays() throws Exception {
        // FLAG_IMMUTABLE is needed on newer Android versions; the action play is checked as the
        // next started activity once the download ends.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // true means the request was taken; the foreground notification is already shown before
        // any background work runs.
        assertTrue(service.download(url, false, true, play));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.runUntilQuiet();
        // Three STATUS_CHANGE broadcasts for QUEUED, DOWNLOADING and DOWNLOADED, then DOWNLOADED
        // and SAVED, which carry no STATUS, so statuses gives null for them.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADED", "SAVED"),
                Host.actions(received));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", null, null), statuses());
        // Index 3 is the DOWNLOADED broadcast, whose TO_PATH must match the map's path.
        String path = received.get(3).getStringExtra(PREFIX + "extra.TO_PATH");
        assertEquals(path, service.getCachePath(url));
        assertTrue(service.isCached(url));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        received.clear();
        // A URL that is already cached gives one STATUS_CHANGE and ALREADY_IN_CACHE, with no new
        // download.
        run(cacheAction("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), Host.actions(received));
        assertTrue(shadowOf(service).isForegroundStopped());

        received.clear();
        // DELETE removes both the file and the entry, broadcasting only DELETED.
        run(cacheAction("DELETE").putExtra(PREFIX + "extra.FROM_URI", url));
        assertEquals(Arrays.asList("DELETED"), Host.actions(received));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void failedDownloadReportsErrorAndNoNetworkRefuses() {
        // Port 1 makes the connection fail, yet download still takes the request; the failure
        // arrives later as the ERROR broadcast at index 3.
        assertTrue(service.download(Host.url(server, "/page.html").replace(":" + server.getAddress().getPort(), ":1"),
                false, false, null));
        Host.runUntilQuiet();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR", null, null), statuses());
        assertEquals("ERROR", Host.actions(received).get(3));
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, NetworkUtil.isNetworkAvailable is false and download
        // refuses.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url, false, false, null));
    }

    @Test
    public void currentFileSavesLoadsAndMerges() throws Exception {
        // Nothing has changed yet, so, per the assertion below, this save broadcasts nothing.
        run(cacheAction("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        // The status change broadcasts STATUS_CHANGE, and the next save then broadcasts SAVED.
        service.setItemFlag(url, true);
        service.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        run(cacheAction("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED"), Host.actions(received));
        // A change made while a save is in flight is left for the next save.
        service.save("cache.json");
        // The sleep lets the save start before the change; the expected list then holds that
        // save's SAVED and one more SAVED from the next save, since the change still counts as
        // unsaved.
        Thread.sleep(5);
        service.setItemStatus(url, CacheItem.CacheState.DOWNLOADING);
        Host.runUntilQuiet();
        run(cacheAction("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "STATUS_CHANGE", "SAVED", "SAVED"), Host.actions(received));

        // A new service finds the saved file and loads it.
        AudioCacheService.registerCache("cache.json", null);
        // A second instance built directly reads the same cache.json and sees the saved entry.
        AudioCacheService other = (AudioCacheService) org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        other.setCurrentFile("cache.json", true);
        Host.runUntilQuiet();
        assertTrue(other.isCached(url));
        run(cacheAction("LOAD_CACHE"));
        // LOAD_CACHE on the running service ends with a LOADED broadcast.
        assertEquals("LOADED", Host.actions(received).get(received.size() - 1));

        // Another file's items merge into the current map, and that file goes.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("http://old/1.mp3", true);
        old.write(app, "old.json");
        // MERGE_AND_DELETE adds old.json's entries to the service's map, keeps the existing ones,
        // then removes the file, which isNotFound then reports.
        Host.start(new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "old.json")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        Host.runUntilQuiet();
        assertTrue(service.isCached("http://old/1.mp3"));
        assertTrue(service.isCached(url));
        assertFalse(app.getFileStreamPath("old.json").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.json"));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        assertTrue(service.download(url, false, false, null));
        // The current file changes while the download is queued; the result still lands in
        // cache.json, where the download started.
        service.currentFilename = "other.json";
        Host.runUntilQuiet();
        AudioCacheMap other = AudioCacheMap.read(app, "cache.json", 10);
        assertTrue(other.isCached(url));
        assertEquals(service.getCachePath(url), other.getCachePath(url));
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Room for two entries; the listener records the name and the success of each delete.
        AudioCacheMap map = new AudioCacheMap(2, (name, path, success) -> deleted.add(name + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), i + ".mp3");
            Files.write(files[i].toPath(), body);
            map.setPath("u" + i, files[i].getPath());
            // Reading u0 after u1 is added makes u1 the least recently used, so adding u2 to the
            // full map drops u1 and deletes its file, reported as u1 true.
            if (i == 1) {
                map.isCached("u0");
            }
        }
        assertEquals(Arrays.asList("u1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.isTracked("u0") && !map.isTracked("u1"));
    }
}

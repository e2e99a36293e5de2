/*
 * Drives the playlist manager service with intents built from fixed action and extra prefixes,
 * then checks the status it stores in shared preferences and the local broadcasts it sends. Each
 * test instance registers a recorder for five broadcast actions, so received holds one test's
 * broadcasts in order, and Host.actions trims each to its last dot-separated part. Most tests set
 * the static current playlist before running.
 */
package com.quatalor.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.";
    private static final String EXTRA = "com.quatalor.songs.zahrahits.PlaylistManager.extra.";
    private final Application app = (Application) Host.context();
    /**
     * Host.context() resets LocalBroadcastManager when Robolectric hands out a new application, so
     * this receiver sees only this test's broadcasts.
     */
    private final List<Intent> received = Host.record(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    static Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, Host.context(), Audio535668_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Idling the main looper delivers the posted local broadcasts before the stored status is
     * read.
     */
    private PlaylistStatus run(Intent intent) {
        Host.start(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio535668_PlaylistManager.readStatus(app);
    }

    /**
     * With SAVE_AFTER_EXPANDING the expansion is also saved, which is why the first test expects
     * SAVED and then both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
     */
    static Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static Playlist header() {
        Playlist.PlaylistExpander header = new Playlist.PlaylistExpander("hits", "Hits");
        header.description = "All hits";
        return header.toPlaylist();
    }

    @Test
    public void expandSavesAndTheSavedPlaylistLoadsBack() {
        Audio535668_PlaylistManager.setCurrentPlaylist(header());
        assertEquals(PlaylistStatus.SAVED, run(expand("hits.json")));
        assertEquals(3, Audio535668_PlaylistManager.getCurrentPlaylist().items.size());
        // Clearing the playlist in memory makes the checks below depend on what the load reads
        // from the file.
        Audio535668_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, run(Audio535668_PlaylistManager.createLoadIntent(app, "hits.json")));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(received));
        assertEquals("hits.json", received.get(2).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("hits", received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio535668_PlaylistManager.getCurrentPlaylist();
        assertEquals("All hits", loaded.description);
        assertEquals("Track Two", loaded.items.get(1).title);
        assertEquals("https://media.example.com/zahrahits/03.mp3", loaded.items.get(2).location);
    }

    @Test
    public void loadReportsStaleMissingAndInvalidFiles() throws Exception {
        Audio535668_PlaylistManager.setCurrentPlaylist(header());
        assertEquals(PlaylistStatus.SAVED, run(intent("SAVE", "old.json")));
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS of the next load,
        // so it is STALE.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(PlaylistStatus.NOT_FOUND, run(Audio535668_PlaylistManager.createLoadIntent(app, "none.json")));
        // An empty name gives ERROR_LOADING through an ERROR broadcast, while the unparseable file
        // below reports it as PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "")));
        app.openFileOutput("bad.json", 0).write("not json".getBytes());
        assertEquals(PlaylistStatus.ERROR_LOADING, run(Audio535668_PlaylistManager.createLoadIntent(app, "bad.json")));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR",
                "PLAYLIST_NOT_LOADED"), Host.actions(received));
        assertEquals("STALE", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", received.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", received.get(4).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutCurrentPlaylistFail() {
        // With no current playlist, expanding and saving both end in error statuses.
        Audio535668_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand("x.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE", "x.json")));
    }

    @Test
    public void cancelTurnsLaterLoadAndExpandIntoCancelled() {
        Audio535668_PlaylistManager.setCurrentPlaylist(header());
        // Built directly so that CANCEL and the later commands reach the same instance before
        // Host.idleWorkers runs their work.
        Audio535668_PlaylistManager manager = Robolectric.buildService(Audio535668_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onStartCommand(Audio535668_PlaylistManager.createLoadIntent(app, "hits.json"), 0, 2);
        Host.idleWorkers();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio535668_PlaylistManager.readStatus(app));
        manager.onStartCommand(expand("hits.json"), 0, 3);
        Host.idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 because the cancelled load already sent the broadcast at index 0.
        assertEquals("ERROR", Host.actions(received).get(1));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Columns are isLoadingOrExpanding, isSavingOrExpanding and isExpanding: EXPANDING answers
        // true to all three, SAVED to none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status straight into preferences named by PREFIX without its trailing
            // dot, bypassing the service.
            app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], Audio535668_PlaylistManager.readStatus(app).name());
            assertEquals(expected[i][0], Audio535668_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(expected[i][1], Audio535668_PlaylistManager.isSavingOrExpanding(app));
            assertEquals(expected[i][2], Audio535668_PlaylistManager.isExpanding(app));
        }
    }
}

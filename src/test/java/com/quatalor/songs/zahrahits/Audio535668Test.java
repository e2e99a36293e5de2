/*
 * Robolectric tests of the Audio535668 activity's track list: the first launch expands and saves
 * its playlist, a tap plays a track or shows why it can't, and a long-press menu downloads a
 * track, shows its tags and deletes it. launchWith saves a playlist named playlist.json before
 * launching. click and menu wait with Host.runUntilQuiet after each action, so background work and
 * its main-thread results have finished before anything is checked.
 */
package com.quatalor.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio535668Test {
    private final Application app = (Application) Host.context();

    /**
     * Every location gets an empty description and type and a title built from its index, so two
     * locations give the titles T0 and T1.
     */
    private Audio535668 launchWith(String... locations) throws IOException {
        String[] none = new String[locations.length];
        Arrays.fill(none, "");
        String[] titles = new String[locations.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "T" + i;
        }
        // The expander builds the Playlist and the loader wraps it only to write the JSON file.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("p", "P").expand(locations, titles, none, none)
                .toPlaylist()).save(app, "playlist.json");
        return Host.launch();
    }

    private static void click(Audio535668 activity, int position, boolean longClick) {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so the
        // position must be on screen.
        View row = ((RecyclerView) activity.findViewById(R.id.tracks)).findViewHolderForAdapterPosition(position).itemView;
        if (longClick) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        Host.runUntilQuiet();
    }

    /**
     * Long-clicks row 0 and picks a menu entry by index; in the tests below 0 shows track info, 1
     * downloads and 2 deletes.
     */
    private static void menu(Audio535668 activity, int item) {
        click(activity, 0, true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.runUntilQuiet();
    }

    @Test
    public void firstStartExpandsAndSavesTheLaterStartLoads() {
        // Per the assertions, the first launch ends SAVED; clearing the current playlist makes the
        // second launch read the saved file, ending FRESH.
        String titles = "Track One\nTrack Two\nTrack Three\n";
        assertEquals(titles, Host.screen(Host.launch().findViewById(R.id.tracks)));
        assertEquals(PlaylistStatus.SAVED, Audio535668_PlaylistManager.readStatus(app));
        Audio535668_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles, Host.screen(Host.launch().findViewById(R.id.tracks)));
        assertEquals(PlaylistStatus.FRESH, Audio535668_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapPlaysTheTrackOrShowsItsLoadError() throws Exception {
        byte[] body = "mp3".getBytes();
        HttpServer audio = Host.serve(200, "audio/mpeg", body);
        HttpServer page = Host.serve(200, "text/html", body);
        HttpServer missing = Host.serve(404, "audio/mpeg", body);
        // The fourth URL keeps page's path but swaps its port for 1, so connecting fails and the
        // error text names that URL.
        String[] urls = {Host.url(audio, "/1.mp3"), Host.url(page, "/2.mp3"), Host.url(missing, "/3.mp3"),
                Host.url(page, "/4.mp3").replace(":" + page.getAddress().getPort(), ":1")};
        // Only urls[0] gets media info, so only it can be prepared by the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio535668 activity = launchWith(urls);

        click(activity, 0, false);
        AudioService service = (AudioService) Host.running(AudioService.class).get();
        assertEquals(DataSource.toDataSource(urls[0]), shadowOf(service.player).getDataSource());
        click(activity, 1, false);
        // page answers text/html, so the error names that type.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
        click(activity, 3, false);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(urls[3]));
        // The 404 row sets no loadErrorMessage and shows no toast, so the count stays at the two
        // earlier errors.
        click(activity, 2, false);
        assertNull(activity.loadErrorMessage);
        assertEquals(2, ShadowToast.shownToastCount());
        audio.stop(0);
        page.stop(0);
        missing.stop(0);
    }

    @Test
    public void trackMenuDownloadsShowsInfoAndDeletes() throws Exception {
        HttpServer audio = Host.serve(200, "audio/mpeg", "mp3".getBytes());
        String url = Host.url(audio, "/song.mp3");
        Audio535668 activity = launchWith(url);
        menu(activity, 1);
        assertTrue(activity.audioCache.isCached(url));
        String path = activity.audioCache.getCachePath(url);
        // The tags are tied to the cached file's path, which is where the info dialog reads them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Zahra");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        menu(activity, 0);
        assertEquals("T0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Artist: Zahra\nAlbum: Hits\nGenre: Pop\nLocation: " + url,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Makes the retriever throw for that path, so track info falls back to the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        menu(activity, 0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        menu(activity, 2);
        assertFalse(activity.audioCache.isCached(url));
        // With the file deleted the dialog shows only the location, with no tags.
        menu(activity, 0);
        assertEquals("Location: " + url, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        audio.stop(0);
    }
}

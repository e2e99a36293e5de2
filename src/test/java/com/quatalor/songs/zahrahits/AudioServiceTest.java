/*
 * Checks that AudioService plays the location it is started with and then moves on to the next
 * track of the current playlist. Each file in R.array.playlist_files gets 1000 ms of length and a
 * 10 ms preparation delay in the shadow player, so idling the main looper's clock decides when
 * tracks start and end.
 */
package com.quatalor.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheStartedLocationThenTheNextTrackOfItsPlaylist() {
        String[] files = Host.context().getResources().getStringArray(R.array.playlist_files);
        for (String file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 10));
        }
        // The manager hands AudioService the playlist it expands.
        Audio535668_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.header());
        // The playlist is expanded before the service starts, so there is a next track to move to.
        Host.start(PlaylistManagerTest.expand("hits.json"));
        AudioService service = (AudioService) Host.start(new Intent(Host.context(), AudioService.class)
                .putExtra(AudioService.EXTRA_LOCATION, files[0]));
        // 100 ms covers the 10 ms preparation, so the first track is STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(DataSource.toDataSource(files[0]), shadowOf(service.player).getDataSource());

        // After 1000 ms the first track has ended and the second file is set; 100 ms more lets it
        // prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(DataSource.toDataSource(files[1]), shadowOf(service.player).getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }
}

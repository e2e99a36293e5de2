/*
 * Plays one audio location at a time with a MediaPlayer and moves on to the next track of a shared
 * playlist when one finishes. A start intent's location replaces whatever is playing. Preparation
 * is asynchronous, and onPrepared starts playback. The playlist is a static field set through
 * playlistLoaded or playlistExpanded; onCompletion looks up the finished location in it to pick
 * the next track.
 */
package com.quatalor.songs.zahrahits;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Plays the location it is started with. When a track completes, it goes on with the next track of
 * the playlist that the playlist manager handed it.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String EXTRA_LOCATION = "com.quatalor.songs.zahrahits.AudioService.extra.LOCATION";
    private static final String TAG = "AudioService";

    /**
     * Written through the static setters from whichever thread calls them; volatile makes the
     * latest playlist visible to onCompletion.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;
    private String location;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a location, leaves the current playback as it is.
        final String started = intent != null ? intent.getStringExtra(EXTRA_LOCATION) : null;
        if (started != null) {
            play(started);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(String next) {
        // Any earlier player is released first, so only one plays at a time.
        release();
        // Kept so that onCompletion can find the finished track in the playlist.
        location = next;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(next);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Unable to play " + next, e);
            // A player whose source failed is released, which leaves nothing playing.
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    /** Plays the track after the one that completed; after the last one the service stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Read once, so a playlist swapped in meanwhile cannot change it mid-loop.
        final Playlist current = playlist;
        if (current != null) {
            final List<AudioItem> items = current.items;
            // Stops one short of the end so i + 1 stays in range. With three tracks, finishing the
            // second plays the third, while finishing the third or an unlisted location stops the
            // service. With duplicate locations the first match wins.
            for (int i = 0; i < items.size() - 1; i++) {
                if (items.get(i).location.equals(location)) {
                    play(items.get(i + 1).location);
                    return;
                }
            }
        }
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}

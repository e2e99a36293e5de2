package com.quatalor.songs.zahrahits;

/**
 * Receives the tags of a track, or null when its file holds none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

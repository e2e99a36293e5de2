package com.quatalor.songs.zahrahits;

/**
 * What TrackLoader found for a track: the location to play.
 */
public class TrackData {
    final String location;

    TrackData(String location) {
        this.location = location;
    }
}

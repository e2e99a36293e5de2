package com.quatalor.songs.zahrahits;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track's server for it on the calling thread and reports the location to play.
 */
final class TrackLoader {
    interface TrackLoadListener {
        void onLoaded(TrackData data);

        /** responseCode: the HTTP status, -1 for no valid answer or an I/O failure, -3 for an answer that isn't audio. */
        void onError(String message, int responseCode);
    }

    void load(String location, TrackLoadListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(location).openConnection();
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            if (code == -1) {
                listener.onError("No valid answer from " + location, -1);
            } else if (code < 200 || code > 299) {
                listener.onError("HTTP " + code + " " + connection.getResponseMessage() + ": " + location, code);
            } else if (type != null && !type.startsWith("audio/")) {
                listener.onError("Not an audio track (" + type + "): " + location, -3);
            } else {
                listener.onLoaded(new TrackData(connection.getURL().toString()));
            }
        } catch (IOException e) {
            listener.onError("Unable to load " + location + ": " + e.getMessage(), -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

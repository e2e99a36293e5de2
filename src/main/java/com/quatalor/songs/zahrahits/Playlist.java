/*
 * Holds a playlist's header strings and an unmodifiable track list, and moves it between three
 * forms. PlaylistExpander collects tracks from parallel arrays and toPlaylist copies them into a
 * Playlist. PlaylistLoader wraps a Playlist to save it as one JSON object in an app-private file,
 * or loads that file and then feeds the constructor that takes a loader. Both helpers keep a
 * volatile state that another thread may set to CANCELLED. Their loops check it between steps, and
 * a cancelled run keeps the items gathered so far but never reaches LOADED or EXPANDED.
 */
package com.quatalor.songs.zahrahits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks. Loaded from and saved to an app-private file by
 * PlaylistLoader, built from string array resources by PlaylistExpander.
 */
public class Playlist {
    final String id;
    final String name;
    final String description;
    final String artwork;
    final String category;
    final String language;
    final List<AudioItem> items;

    private Playlist(String id, String name, String description, String artwork, String category,
                     String language, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.artwork = artwork;
        this.category = category;
        this.language = language;
        // Copying before wrapping means later changes to the builder's list don't reach this
        // playlist, and callers can't add or remove tracks; the AudioItem objects themselves are
        // shared.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Reads the loader's private fields, which a nested class allows; a loader whose load never
     * ran or failed early gives null header fields and an empty or partial track list.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name, loader.description, loader.artwork, loader.category, loader.language,
                loader.items);
    }

    /**
     * Reads or writes one playlist file, a single JSON object. The state may be set to CANCELLED
     * from another thread while a load runs.
     */
    static final class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the checks inside load.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Set by load from the file and by save to the time of writing; it isn't carried into a
         * Playlist.
         */
        long savedAtMillis;
        private String id;
        private String name;
        private String description;
        private String artwork;
        private String category;
        private String language;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.description = playlist.description;
            this.artwork = playlist.artwork;
            this.category = playlist.category;
            this.language = playlist.language;
            // The loader shares the same AudioItem objects as the playlist.
            this.items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it can't be
         * read; content that can't be parsed leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING, so a loader cancelled before the call stays
            // CANCELLED; items is never cleared, so each call appends to what an earlier call
            // added.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException here, leaving the state RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int n;
                // The chunk read after a cancel is dropped; if the truncated text then fails to
                // parse, the catch below sets FAILED.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // Decoded as UTF-8, the same encoding save writes.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when savedAtMillis is missing or not a number, so such a file
                // ends FAILED; the header keys use a null fallback, so a missing key gives null.
                savedAtMillis = json.getLong("savedAtMillis");
                id = json.optString("id", null);
                name = json.optString("name", null);
                description = json.optString("description", null);
                artwork = json.optString("artwork", null);
                category = json.optString("category", null);
                language = json.optString("language", null);
                // A missing tracks array also ends in FAILED, after the header fields above have
                // been set.
                final JSONArray tracks = json.getJSONArray("tracks");
                // Cancellation is checked before each track, and tracks added so far stay in
                // items.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.optString("location", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                // Fields and tracks read before the bad key keep their values.
                state = LoadState.FAILED;
            }
        }

        /** Writes the playlist with the current time as its save time. */
        void save(Context context, String filename) throws IOException {
            try {
                // Stamped before the JSON is built, so the field changes even when writing then
                // fails.
                savedAtMillis = System.currentTimeMillis();
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : items) {
                    // A null field is left out of the object by put, and load's null fallback
                    // turns it back into null.
                    tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                final JSONObject json = new JSONObject().put("savedAtMillis", savedAtMillis).put("id", id)
                        .put("name", name).put("description", description).put("artwork", artwork)
                        .put("category", category).put("language", language).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from a header and four parallel arrays, one track per entry. Without a
     * call to expand it gives the header alone. cancel may be called from another thread.
     */
    static final class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        private final String id;
        private final String name;
        /**
         * Set directly by the caller before toPlaylist; otherwise they stay null.
         */
        String description;
        String artwork;
        String category;
        String language;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are read at the same index and files.length sets the count, so a shorter
         * array throws ArrayIndexOutOfBoundsException: files of 3 with titles of 2 fails at i = 2
         * after two items are added. Returns this so toPlaylist can be chained.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Cancellation is checked before each entry, so a cancel keeps the entries already
            // added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /**
         * Works in any state, copying whatever items were gathered.
         */
        Playlist toPlaylist() {
            return new Playlist(id, name, description, artwork, category, language, items);
        }

        void cancel() {
            // Unconditional, so it also overwrites EXPANDED.
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}

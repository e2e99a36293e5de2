/*
 * Shows a playlist's artwork and tracks, plays a tapped track, and on a long press offers the
 * track's info, a download, or deleting that download. onCreate registers playlistReceiver for the
 * playlist manager's broadcasts, starts loading playlist.json and binds the audio cache. A
 * NOT_LOADED answer makes expandPlaylist build the playlist from resources; LOADED or EXPANDED
 * shows the manager's current playlist. A tap plays the cached file when there is one, else it
 * goes through TrackLoader on a worker, and either way it ends in AudioService. An info request
 * moves through fields shared by the static helpers and nested callbacks: dialog 3 shows while
 * tags are read, then dialog 2 is built from infoText once infoReady is set.
 */
package com.quatalor.songs.zahrahits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The playlist screen: its artwork above its tracks. A tap plays a track, a long press offers its
 * info, a download and the deletion of that download.
 */
public class Audio535668 extends Activity {
    /**
     * Playlist file name, passed both as the file to load and as the file to save to after
     * expanding.
     */
    private static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Cache file that the bound AudioCacheService is pointed at once it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.json";
    /**
     * Prefix of the playlist manager's broadcast actions ("broadcast.") and service actions
     * ("action.") built below.
     */
    private static final String MANAGER = "com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.";
    /**
     * Prefix joined to each key name of the extras in expandPlaylist's request.
     */
    private static final String EXTRA = "com.quatalor.songs.zahrahits.PlaylistManager.extra.";

    /**
     * Set by TrackLoadCallback.onError for codes -3 and -1 only; onTrackClick clears it before
     * each load and reads it once load returns.
     */
    String loadErrorMessage;
    /**
     * Info dialog fields, filled on the UI thread by TrackInfoCallback or NoTrackInfo; the title
     * becomes the dialog title, and composeInfoText joins the rest into infoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * onCreateDialog builds dialog 2 only while this is true, that is, after the fields above are
     * complete.
     */
    boolean infoReady;
    private String infoText;
    /**
     * True from the start of requestTrackInfo until endInfoRequest, so only one info request runs
     * at a time.
     */
    private boolean infoRequested;
    /**
     * Null until the service connects and after it disconnects; the click handlers check it before
     * each use.
     */
    AudioCacheService audioCache;
    private AspectRatioImageView artwork;
    private DetachingRecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist, so one is built from resources; the
            // other registered actions, LOADED and EXPANDED, both show the manager's current
            // playlist.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audio535668_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Casts the binder to ServiceBinder to reach the service object itself.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the cache service at this screen's cache file.
            audioCache.setCurrentFile(CACHE_FILENAME, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio535668);
        artwork = (AspectRatioImageView) findViewById(R.id.artwork);
        trackList = (DetachingRecyclerView) findViewById(R.id.tracks);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // Registered before the load request starts, so the manager's answer cannot arrive while
        // no receiver is listening.
        final IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio535668_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Reverses onCreate's registration and binding so that neither outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: the header from resources is expanded with its tracks and saved. */
    private void expandPlaylist() {
        final Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(getString(R.string.playlist_id),
                getString(R.string.playlist_name));
        header.description = getString(R.string.playlist_description);
        header.artwork = getString(R.string.playlist_artwork);
        header.category = getString(R.string.playlist_category);
        header.language = getString(R.string.playlist_language);
        // The header-only playlist becomes current before the EXPAND request adds its tracks.
        Audio535668_PlaylistManager.setCurrentPlaylist(header.toPlaylist());
        // Passes the resource ids of four track arrays rather than their contents, along with the
        // file to save to once expanding is done.
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio535668_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        // With no current playlist the screen is left as it is.
        if (playlist == null) {
            return;
        }
        setTitle(playlist.name);
        // Artwork is optional; without it the image view keeps whatever it already showed.
        if (playlist.artwork != null) {
            Glide.with((Activity) this).load(Uri.parse(playlist.artwork)).into(artwork);
        }
        // A new adapter each time replaces the whole list.
        trackList.setAdapter(new TrackAdapter(playlist.items));
    }

    private void play(String location) {
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_LOCATION, location));
    }

    /** A cached track plays from its file; another is asked for on a worker first. */
    private void onTrackClick(final AudioItem item) {
        // A cached track skips the loader and plays its local file path.
        if (audioCache != null && audioCache.isCached(item.location)) {
            play(audioCache.getCachePath(item.location));
            return;
        }
        // Cleared first so that a message from an earlier load is not shown again.
        loadErrorMessage = null;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Any message that onError stores during load is picked up right after load
                // returns.
                new TrackLoader().load(item.location, new TrackLoadCallback(Audio535668.this, item));
                final String message = loadErrorMessage;
                if (message != null) {
                    // The Toast is posted to the UI thread because this runs on a worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio535668.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from the load callback, possibly off the UI thread, so the play request is posted to
     * the UI thread.
     */
    static void playLoadedTrack(final Audio535668 activity, AudioItem item, final TrackData data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.play(data.location);
            }
        });
    }

    private void onTrackLongClick(final AudioItem item) {
        // Menu entries by index: 0 shows info, 1 downloads, and any other index deletes the cached
        // copy; download and delete do nothing until the cache service is bound.
        new AlertDialog.Builder(this).setTitle(item.title).setItems(R.array.track_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    requestTrackInfo(item);
                } else if (audioCache != null && which == 1) {
                    audioCache.download(item.location, false, false, null);
                } else if (audioCache != null) {
                    audioCache.delete(item.location);
                }
            }
        }).show();
    }

    /** Reads a cached track's tags on a worker; a request while one runs is ignored. */
    private void requestTrackInfo(final AudioItem item) {
        if (infoRequested) {
            return;
        }
        infoRequested = true;
        infoReady = false;
        // Progress dialog 3 stays open until one of the three outcomes below removes it.
        showDialog(3);
        // The path is chosen on the UI thread; a track that is not cached gets no tag read and its
        // dialog shows only the location line, with the title as heading.
        final String path = audioCache != null && audioCache.isCached(item.location)
                ? audioCache.getCachePath(item.location) : null;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (path == null) {
                    runOnUiThread(new NoTrackInfo(Audio535668.this, item));
                    return;
                }
                try {
                    final TrackInfo info = TrackInfo.read(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoCallback(Audio535668.this, item).onTrackInfo(info);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            endInfoRequest(Audio535668.this);
                            new TrackInfoFailure(Audio535668.this).run();
                        }
                    });
                }
            }
        });
    }

    static void removeInfoDialog(Audio535668 activity) {
        // Dropping managed dialog 2 makes the next showDialog(2) call onCreateDialog again with
        // fresh text instead of reusing the old dialog.
        activity.removeDialog(2);
    }

    /** The info dialog's text: a line for each field that is not empty. */
    static void composeInfoText(Audio535668 activity) {
        // Labels pair with values by index, so the label array needs at least five entries in the
        // same order.
        final String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        final String[] values = {activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment,
                activity.infoLocation};
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Example: artist "X" and location "/a.mp3" with the rest empty give two lines,
            // labels[0] + ": X" and labels[4] + ": /a.mp3".
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the final newline; when every field is empty the text is empty.
        activity.infoText = text.toString().trim();
    }

    static void endInfoRequest(Audio535668 activity) {
        activity.infoRequested = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built only once infoReady is set; in every other case the base class handles
        // the id.
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // Indeterminate, because reading the tags gives no progress to report.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Track-load callback bound to one item; hands the loaded data and that item back to the activity.
     */
    static final class TrackLoadCallback
            implements TrackLoader.TrackLoadListener {
        TrackLoadCallback(final Audio535668 activity, final AudioItem audioItem) {
            this.item = audioItem;
            this.outer = activity;
        }

        @Override
        public final void onLoaded(final TrackData data) {
            playLoadedTrack(this.outer, this.item, data);
        }

        @Override
        public final void onError(final String message, final int responseCode) {
            // Only response codes -3 and -1 store the message; any other code is ignored.
            switch (responseCode) {
                case -3:
                case -1:
                    // No break follows, but this is the last case, so nothing else runs.
                    this.outer.loadErrorMessage = message;
            }
        }
        final AudioItem item;
        final Audio535668 outer;
    }

    /**
     * Fills the activity's info fields from a TrackInfo and shows dialog 2.
     */
    static final class TrackInfoCallback
            implements TrackInfoListener {
        TrackInfoCallback(final Audio535668 activity, final AudioItem audioItem) {
            this.item = audioItem;
            this.outer = activity;
        }

        @Override
        public final void onTrackInfo(final TrackInfo ti) {
            // Closes the progress dialog and drops the old info dialog so that showDialog(2)
            // rebuilds it with this track's text.
            this.outer.removeDialog(3);
            removeInfoDialog(this.outer);
            this.outer.infoTitle = this.item.title;
            // A null TrackInfo leaves artist, album and genre empty. Title and location always come
            // from the item.
            if (ti != null) {
                this.outer.infoArtist = ti.artist;
                this.outer.infoAlbum = ti.album;
                this.outer.infoGenre = ti.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            this.outer.infoComment = "";
            this.outer.infoLocation = this.item.location;
            composeInfoText(this.outer);
            // Set only after every info field is filled, just before dialog 2 is shown.
            this.outer.infoReady = true;
            endInfoRequest(this.outer);
            this.outer.showDialog(2);
        }

        final AudioItem item;
        final Audio535668 outer;
    }

    /**
     * Runnable that fills the info fields when no track info is available. Only the title and location
     * are kept; every other field is empty.
     */
    static final class NoTrackInfo
            implements Runnable {
        NoTrackInfo(final Audio535668 activity, final AudioItem audioItem) {
            this.item = audioItem;
            this.outer = activity;
        }

        @Override
        public final void run() {
            // Same order as TrackInfoCallback: close the progress dialog, drop the old info
            // dialog, then refill the fields.
            this.outer.removeDialog(3);
            removeInfoDialog(this.outer);
            endInfoRequest(this.outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoLocation = this.item.location;
            composeInfoText(this.outer);
            // Set after all fields are assigned, before dialog 2 is shown.
            this.outer.infoReady = true;
            this.outer.showDialog(2);
        }

        final AudioItem item;
        final Audio535668 outer;
    }

    /**
     * Failure path: dismisses dialog 3 and shows a long Toast.
     */
    static final class TrackInfoFailure
            implements Runnable {
        TrackInfoFailure(final Audio535668 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio535668 outer;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> items;

        TrackAdapter(List<AudioItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            // Listeners are set on every bind because a recycled row can show a different item
            // each time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTrackClick(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onTrackLongClick(item);
                    // Returning true consumes the long press, so no tap follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND and SAVE intent actions, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, so other components can poll
 * it through readStatus and the is* helpers. The loaded or expanded playlist is held in a static
 * field; EXPAND and SAVE act on that field, so a successful LOAD or a setCurrentPlaylist call must
 * come first. A CANCEL intent is caught in onStartCommand on the main thread; it sets a flag,
 * marks the current loader and expander cancelled, and stops the service.
 */
package com.quatalor.songs.zahrahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535668_PlaylistManager
        extends IntentService {
    /**
     * Shared by all instances and the static accessors; set here on a successful load or
     * expansion, or from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once CANCEL arrives every later intent handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;

    public Audio535668_PlaylistManager() {
        super("Audio535668_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check; an intent without that extra gets a one-day
     * default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.action.LOAD", null, context, Audio535668_PlaylistManager.class);
        intent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from the specified filename.
     *
     * @return A Playlist instance, if successfully loaded; null if the file does not exist, is too old, or there was an error loading.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMsecs) {
        Playlist playlist = null;
        // Kept in a field so that CANCEL or onDestroy can mark it cancelled while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of this
                // call.
                final long nowMsecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null without setting a status, and the caller reports
                // it; a failed one sets ERROR_LOADING.
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    boolean tooOld = false;
                    if (maxAgeMsecs > 0) {
                        // value of 0 means use any age
                        final long ageMsecs = nowMsecs - this.loader.savedAtMillis;
                        // A saved time in the future (negative age) also counts as stale. For
                        // example, a max age of 86400000 with a save made 90000000 ms ago gives
                        // STALE.
                        tooOld = (ageMsecs < 0 || ageMsecs > maxAgeMsecs);
                    }

                    if (tooOld) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService hears of the playlist here, before onHandleIntent decides
                        // whether to store it as current.
                        playlist = new Playlist(this.loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so any context can check it. It
     * returns UNKNOWN when nothing is stored; valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getExtraPrefix() {
        return "com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio535668_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * with an error broadcast. Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader with a saving one. Because the status is SAVING at this
            // point, onDestroy leaves it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Each change is written with commit(), which is synchronous, so readStatus in another
     * component sees it as soon as this returns. The cost is a disk write on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio535668_PlaylistManager.currentPlaylist;
    }

    /**
     * This and the next two helpers read the persisted status, so they reflect whatever the
     * service last wrote, even after it has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load, but not while saving, so a save in progress is not cut off.
        // The loader is cancelled by setting its state, the expander through cancel().
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoadState.PENDING || this.loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, handling queued intents one at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILENAME");
                // Falls back to a one-day limit (86400000 ms) when the extra is missing.
                final long maxAgeMsecs = intent.getLongExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation is checked after the load returns, through the service flag,
                    // the loader, or an expander left from an earlier EXPAND in this instance.
                    if (!this.cancelled
                            && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio535668_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        // STATUS is NOT_FOUND, STALE or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    } else {
                        // A cancelled load is reported as CANCELLED_LOADING on the ERROR
                        // broadcast, not as PLAYLIST_NOT_LOADED.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            } else if ("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio535668_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array ids default to 0, which is never a valid resource id;
                    // getStringArray throws Resources.NotFoundException for it, so callers must
                    // supply them.
                    final int filesResId = intent.getIntExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so with the flag set savePlaylist is
                    // still called and reports ERROR_SAVING; an empty filename disables saving.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and name here and the other metadata below
                            // from the current playlist, so the expanded playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;
                                this.expander.category = playlist.category;
                                this.expander.language = playlist.language;
                                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancellation during expand takes priority over any result it returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and, through getCurrentPlaylist, broadcast receivers get
                        // the expanded playlist.
                        AudioService.playlistExpanded(newPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio535668_PlaylistManager.setCurrentPlaylist(newPlaylist);
                        expandedIntent.putExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // Saving happens only after the expanded playlist is broadcast and stored
                        // as current, so a failed save does not undo the expansion.
                        if (save) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else if (!this.cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if playlist or filename
                // is missing.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio535668_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.quatalor.songs.zahrahits.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so it can reach work already running in
            // onHandleIntent. The intent is still handed to super below and queued, but
            // onHandleIntent has no branch for CANCEL.
            if ("com.quatalor.songs.zahrahits.Audio535668.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

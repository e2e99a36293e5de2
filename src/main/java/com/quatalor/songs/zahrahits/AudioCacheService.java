/*
 * Runs an Android service, both bound and started, that keeps the app's audio cache. The cache is
 * a map from URLs to downloaded files, held per cache file name in a static registry. Download,
 * save and load requests go out as intents to helper services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater). Their results come back as local broadcasts to four inner
 * receivers registered in onCreate. Those receivers update the current map's statuses and pending
 * set, keep a foreground notification up while downloads run, and send the service's own
 * broadcasts to listeners in the app. Changes are timestamped, so a save starts only when
 * something changed since the start of the last completed save.
 */
package com.quatalor.songs.zahrahits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quatalor.songs.zahrahits.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating to the field cache. That map can be swapped for another
 * registered map when the current file changes or a loaded file is merged in, so callers should
 * not hold on to a map reference.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM are matched there but
     * run no code.
     */
    private static final String ACTION_DOWNLOAD = "com.quatalor.songs.zahrahits.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.quatalor.songs.zahrahits.AudioCache.action.DELETE";
    private static final String ACTION_START = "com.quatalor.songs.zahrahits.AudioCache.action.START";
    private static final String ACTION_LOAD_CACHE = "com.quatalor.songs.zahrahits.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.quatalor.songs.zahrahits.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.quatalor.songs.zahrahits.AudioCache.action.SET_ITEM";
    /**
     * Actions of the local broadcasts this service sends to listeners; each is sent with the
     * default category.
     */
    private static final String BROADCAST_DOWNLOADING = "com.quatalor.songs.zahrahits.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.quatalor.songs.zahrahits.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.quatalor.songs.zahrahits.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DELETED = "com.quatalor.songs.zahrahits.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CANCELLED = "com.quatalor.songs.zahrahits.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.quatalor.songs.zahrahits.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_SAVED = "com.quatalor.songs.zahrahits.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.quatalor.songs.zahrahits.AudioCache.broadcast.LOADED";

    private static final String BROADCAST_STATUS_CHANGE = "com.quatalor.songs.zahrahits.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys used both on requests to the helper services and by the receivers when reading
     * the helpers' replies.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quatalor.songs.zahrahits.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_FROM_URI = "com.quatalor.songs.zahrahits.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.quatalor.songs.zahrahits.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.quatalor.songs.zahrahits.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUTOPLAY = "com.quatalor.songs.zahrahits.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.quatalor.songs.zahrahits.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FILENAME = "com.quatalor.songs.zahrahits.extra.FILENAME";
    private static final String EXTRA_FILE = "com.quatalor.songs.zahrahits.extra.FILE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.quatalor.songs.zahrahits.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.quatalor.songs.zahrahits.extra.OVERWRITE";
    private static final String EXTRA_KEY = "com.quatalor.songs.zahrahits.extra.KEY";
    private static final String EXTRA_PATH = "com.quatalor.songs.zahrahits.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.quatalor.songs.zahrahits.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.quatalor.songs.zahrahits.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quatalor.songs.zahrahits.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.quatalor.songs.zahrahits.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.quatalor.songs.zahrahits.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quatalor.songs.zahrahits.extra.MERGE_AND_DELETE";

    private static final String EXTRA_STATUS = "com.quatalor.songs.zahrahits.extra.STATUS";

    /**
     * Channel created in onCreate on Android O and later; the download notification builder posts
     * to it.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so clients call the
        // AudioCacheApi methods directly on the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Static registry of maps by cache file name, created on first use by registerCache as a
     * ConcurrentHashMap. Because it is static, it outlives a single service instance, and getCache
     * can still find a map registered earlier.
     */
    private static Map<String, AudioCacheMap> mapsByName;
    /**
     * Name of the cache file that the field cache belongs to. It is empty until setCurrentFile
     * runs, and downloads are tagged with it so replies can be matched to the right map.
     */
    String currentFilename = "";
    /**
     * File to load once the running save ends. The saver receiver loads and clears it on SAVED,
     * CANCELLED and ERROR alike, and load clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * Names of the load and the save in flight (this field and the next). A second request for the
     * same name is ignored while one is set, and most receiver branches act only on replies that
     * name it.
     */
    private String loadingFilename;
    private String savingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of notifications shown for started downloads. onDownloadFinished lowers it and, on
     * reaching zero, saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight; it is null rather than empty when none are pending.
     */
    private Set<String> pendingUrls;
    /**
     * Wall-clock times in milliseconds compared by hasPendingChanges. lastSavedTime takes the
     * value of savingStartedTime only when the matching SAVED reply arrives.
     */
    private long lastActivityTime;
    private long lastSavedTime;
    private long savingStartedTime;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handed to every map this service adopts, so deletions started inside a map are reported as
     * DELETED or ERROR broadcasts. The error text includes the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String name, String path, boolean success) {
            if (success) {
                broadcastDeleted(name, path);
            } else {
                broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map in current use, created with the instance; onCreate attaches mapStatusListener to it,
     * and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Optional outside listener; it may be null, and is called after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to each map this service adopts. Every status change counts as activity for
     * hasPendingChanges, is broadcast as STATUS_CHANGE, and is then forwarded to statusListener if
     * one is set.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheState status) {
            markActivity();
            broadcastStatusChanged(url, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Returns the text after the last '/', or after the last '\' only if there is no '/'; null
     * gives an empty string. For example, "/data/audio/a.mp3" gives "a.mp3", and "a.mp3" comes
     * back unchanged.
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index+1);
        }
        return path;
    }

    /**
     * Creates the set on first use; adding a URL twice keeps one entry.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }
    /**
     * Drops the set once it is empty, keeping the rule that null means nothing is pending.
     */
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) pendingUrls = null;
        }
    }
    private void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }
    /**
     * Records the start time of the save that just finished, not the current time, so activity
     * during that save stays pending for the next one.
     */
    private void markSaved() {
        lastSavedTime = savingStartedTime;
    }

    /**
     * Changes count as unsaved while the last activity is newer than the start of the last
     * completed save, so a change made while a save runs waits for the next. For example,
     * activity at 5000 ms and a save started at 4000 ms gives true. Both start at 0, so nothing
     * is pending before the first change.
     */
    private boolean hasPendingChanges() {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Builds one shared ongoing, silent builder on first use. Callers then set text and progress
     * on that same builder, so a later build keeps whatever progress was set last until it is
     * overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one active download. It also puts the service in the foreground under the
     * same notification id that PROGRESS updates reuse, so there is only ever one notice.
     */
    private void showNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamps the count at zero so an extra finish cannot drive it negative. The finish that brings
     * it to zero saves the current map if it changed and removes the notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Hands a finished download for a cache file other than the current one to AudioCacheUpdater.
     * It does nothing if the file name, URL or path is null or empty.
     */
    private void startUpdater(String filename, String url, String path, Intent downloadIntent) {
        if (filename == null || filename.isEmpty() || url == null || url.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }
        // All extras of the downloader intent are copied first, so the three puts below override
        // any extras with the same names. The autoplay settings travel along and come back in the
        // updater's SAVED reply, unless this map tracks the URL and so has played it already.
        Intent intent = new Intent("com.quatalor.songs.zahrahits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        if (cache.isTracked(url)) {
            intent.removeExtra(EXTRA_AUTOPLAY);
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        intent.putExtra(EXTRA_KEY, url);
        intent.putExtra(EXTRA_PATH, path);
        // startForegroundService lets the updater start even while the app is in the background on
        // Android O and later. The started service then has to call startForeground itself within
        // the platform's time limit.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Preference file holding one boolean per cache file name, stored under PREFS_NOTFOUND
     * followed by the name. It is set when that file has been merged in or reported missing during
     * a merge.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_NOTFOUND = "notfound_";
    /**
     * Returns true only if the flag was stored for this name, and false for an empty name. The
     * name must not be null, because length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context
                    .getSharedPreferences(PREFS_NAME, 0);
            if (prefs != null) {
                result = prefs.getBoolean(PREFS_NOTFOUND + filename, false);
            }
        }
        return result;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an isNotFound call right afterwards already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context
                    .getSharedPreferences(AudioCacheService.PREFS_NAME, 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Takes over a loaded cache file into the current cache, then deletes and forgets the file.
    private boolean mergeCache(String filename) {
        // Returns false for an empty name, for the current file itself, or when no map is
        // registered under that name.
        if (filename == null || filename.length() <= 0) return false;
        if (filename.equals(currentFilename)) return false;
        AudioCacheMap other = getCache(filename);
        if (other != null) {
            other.deleteCallback = deleteCallback;
            other.statusListener = mapStatusListener;
            // The loaded map takes in the current map's entries through mergeFrom. It then becomes
            // current and is re-registered under currentFilename, so later saves write it to the
            // current file.
            if (other != cache && cache != null) {
                other.mergeFrom(cache);
            }
            cache = other;
            registerCache(currentFilename, cache);
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                // The loaded file is deleted from disk once its entries are taken over; the result
                // of the delete is ignored.
                new FileDeleteTask(new FileDeleteTask
                        .FileDeleteListener(){
                    @Override
                    public void onResult(boolean success) {
                    }
                }).execute(path);
            }
            // Flagging the name lets isNotFound report this file as gone from now on.
            markNotFound(this, filename);
            // Unregistering the old name leaves the adopted map reachable only under
            // currentFilename.
            if (filename != null && filename.length() > 0 && mapsByName != null) {
                mapsByName.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * If no map is registered for the name, a fresh empty map becomes current at once and a load
     * starts. Its LOADED reply runs this method again with merge true, adopting whatever map is
     * registered under the name by then, with entries added meanwhile merged in. Otherwise the
     * registered map is adopted directly, merging in the current entries only when merge is true.
     * An empty name gives a fresh, unregistered map and no load.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap other = getCache(filename);
        if (other == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = mapStatusListener;
            registerCache(filename, cache);
            load(filename);
        } else {
            other.deleteCallback = deleteCallback;
            other.statusListener = mapStatusListener;
            if (merge && cache != null) {
                if (other != cache) {
                    other.mergeFrom(cache);
                }
            }
            cache = other;
        }
        currentFilename = filename;
    }

    /**
     * A null map removes the entry, and null or empty names are ignored. The registry is created
     * on first call, so getCache returns null until something has been registered.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (mapsByName == null) {
                mapsByName = new ConcurrentHashMap<>();
            }
            if (mapsByName != null) {
                if (cache != null) {
                    mapsByName.put(filename, cache);
                } else {
                    mapsByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (mapsByName != null) {
                return mapsByName.get(filename);
            }
        }
        return null;
    }

    /**
     * Used when the last download finishes and on destroy; it skips the save when nothing changed
     * since the last completed save.
     */
    private void saveCurrent() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * The intent carries only the file name, so the map is registered under that name before the
     * saver starts. A request for a name that is already being saved is dropped, not queued.
     * savingStartedTime marks the start time that markSaved later copies.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                savingStartedTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map under whatever name is given, even one other than currentFilename.
     */
    final void save(String filename) {
        startSaving(filename, cache);

    }

    /**
     * Returns false when no set exists or the URL is null.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Starts AudioCacheLoader with a plain startService, unlike the saver and updater. A repeat
     * request for the name that is already loading is ignored, and a queued load of the same name
     * is cleared because it is now running.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Needs a network and an item marked cached with a path. It returns true as soon as the delete
     * is started, even though the file delete finishes later and may fail. It returns false with
     * no network, no map, an empty name or an uncached item. If the file is already gone, the
     * entry is cleared and set to READY without any DELETED broadcast.
     */
    public final boolean delete(String name) {
        if (cache != null && name != null && name.length() > 0 && NetworkUtil.isNetworkAvailable()) {
            if (cache.isCached(name)) {
                final String path = cache.getCachePath(name);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onResult(boolean success) {
                                // On success the cached flag is cleared and the status set to
                                // READY before DELETED is sent; on failure only an ERROR with the
                                // path goes out.
                                if (success) {
                                    cache.setFlag(name, false);
                                    cache.setStatus(name, CacheState.READY);
                                    broadcastDeleted(name, path);
                                } else {
                                    broadcastErrorMessage(name,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setFlag(name, false);
                        cache.setStatus(name, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Plain download, with no forced reload, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String name) {
        return download(name, false, false, null);
    }
    /**
     * Returns true if the URL is already pending, if a download was started, or if the file is
     * already on disk. It returns false otherwise, for example with no network, a null or empty
     * name, or a null map.
     */
    public final boolean download(final String name,
                                  final boolean forceReload,
                                  final boolean autoPlay,
                                  PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isPending(name)) {
            result = true;
        } else {
            if (cache != null && name != null && name.length() > 0) {
                // Downloads when forced, when the item is not marked cached, or when it is marked
                // cached but its file is missing. Short-circuiting means getCachePath is read here
                // only for items marked cached.
                if (forceReload || !cache.isCached(name)
                        || !((new File(cache.getCachePath(name))).exists())) {
                    if (NetworkUtil.isNetworkAvailable()) {
                        // The item goes to QUEUED and gets a reserved path inside the map's
                        // directory, which is created if missing, before the downloader starts.
                        cache.setStatus(name, CacheState.QUEUED);
                        final File dir = new File(cache.getDirectory());
                        dir.mkdirs();
                        final String path = cache.reservePath(name);
                        cache.setPath(name, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, name);
                        intent.putExtra(EXTRA_TO_PATH, cache.getCachePath(name));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        // Tagging the request with currentFilename lets the receiver tell whether
                        // a reply belongs to the current map or to a file switched away from in
                        // the meantime.
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                        }
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                mimeTypes);
                        startService(intent);
                        // Each started download raises activeDownloads once. It is balanced by
                        // onDownloadFinished when a DOWNLOADED, CANCELLED or ERROR reply arrives
                        // for a current or pending URL.
                        showNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        result = true;
                        // Marking the URL pending makes a repeated request return true without
                        // starting a second download.
                        addPending(name);
                    }
                } else {
                    // When the item is already cached and on disk, its status is set to READY and
                    // ALREADY_IN_CACHE is sent instead of downloading.
                    final String existingPath = cache.getCachePath(name);
                    if (existingPath != null && (new File(existingPath)).exists()) {
                        result = true;
                        cache.setStatus(name, CacheState.READY);
                        broadcastAlreadyInCache(name, existingPath);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends the status as its enum constant name, for example "DOWNLOADING", together with the URL
     * in EXTRA_FILE.
     */
    void broadcastStatusChanged(String url, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, url);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String name, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, name);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String name, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, name);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String name, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, name);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty file extra and no message, used when no message is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String name, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sets static state shared with other classes, namely NetworkUtil.context and the audio
     * directory under the app's files dir. It then creates the notification channel and registers
     * the four receivers with the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Low importance with no lights, vibration or badge
        // keeps the ongoing download notice quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = mapStatusListener;
        // Each receiver is registered once, with a filter listing its helper's broadcast actions.
        // Because registration goes through the local manager, only broadcasts sent within this
        // process reach these receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatalor.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatalor.songs.zahrahits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quatalor.songs.zahrahits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quatalor.songs.zahrahits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight name lets the first save after creation go ahead;
                // loadingFilename is reset the same way below.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatalor.songs.zahrahits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quatalor.songs.zahrahits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quatalor.songs.zahrahits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles saver replies only for the name in savingFilename. Every outcome clears that name
     * and then starts any queued load, so a queued load waits until the save has ended. Only SAVED
     * calls markSaved, so after a cancelled or failed save the changes stay pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.quatalor.songs.zahrahits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    markSaved();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.quatalor.songs.zahrahits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.quatalor.songs.zahrahits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Replies flagged merge-and-delete come from loading another file to fold into the current
     * map. They skip the loadingFilename check, and their errors are not broadcast. CANCELLED and
     * the remaining plain replies count only for the file in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeCache(filename)) {
                            markActivity();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is adopted only if currentFilename has not changed
                        // meanwhile. setCurrentFile with merge true keeps anything recorded in the
                        // current map while the load ran.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            markActivity();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is flagged so isNotFound reports it, and no error is
                // broadcast for it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Replies count for this service when the cache file name tagged on the request is the current
     * one, or when the current map tracks the URL; other replies are ignored. The exception is
     * DOWNLOADED, which also hands downloads for other files to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = cacheFilename != null &&
                    cacheFilename.equals(currentFilename);
            if ("com.quatalor.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Marks the URL pending as well, so later replies for a download reported as
                    // started here find it pending.
                    if (isCurrent || cache.isTracked(url)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(url, CacheState.DOWNLOADING);
                        addPending(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            if ("com.quatalor.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The entry is flagged cached before the DOWNLOADED status change goes out
                        // through mapStatusListener.
                        cache.setFlag(url, true);
                        cache.setStatus(url, CacheState.DOWNLOADED);
                        // Autoplay fires here when the map handles the reply. For files that are
                        // not current, the updater's reply fires it instead, and startUpdater
                        // drops the flag when this map tracks the URL, so it fires only once.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore excepton
                                }
                            }
                        }
                        // Read before removePending, which would make isPending false for this
                        // URL.
                        boolean currentPending = isCurrent || isPending(url);
                        removePending(url);
                        broadcastDownloaded(url, path);
                        if (currentPending) {
                            onDownloadFinished();
                        }
                    }
                    // Runs even when this map ignored the reply, so a download for a file switched
                    // away from still reaches that file through the updater.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(cacheFilename, url, path, intent);
                    }
                }
                return;
            }
            if ("com.quatalor.songs.zahrahits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        long progressBytes = intent
                                .getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = path != null ? baseName(path) : "";

                        // Reuses the shared builder and notification id, updating the foreground
                        // notice in place. The text is the target file's base name, for example
                        // "a.mp3" from ".../audio/a.mp3".
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.quatalor.songs.zahrahits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && 
                        (isCurrent || cache.isTracked(url))) {
                    // Status goes to CANCELLED; only a download for the current file or one still
                    // pending ends its count.
                    cache.setStatus(url, CacheState.CANCELLED);
                    if (isCurrent || isPending(url)) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.quatalor.songs.zahrahits.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrent || cache.isTracked(url))) {
                    // Sends the downloader's message when it has one, otherwise a bare error, and
                    // then ends the count in the same way as CANCELLED.
                    cache.setStatus(url, CacheState.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, url);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(url)) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater replies for downloads whose cache file was not current. SAVED
     * fires any autoplay left on the intent and broadcasts DOWNLOADED in both branches. Any reply
     * for a URL that is still pending removes it and ends its download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.quatalor.songs.zahrahits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore excepton
                            }
                        }
                    }
                    if (isPending(url)) {
                        removePending(url);
                        broadcastDownloaded(url, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.quatalor.songs.zahrahits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            } else if ("com.quatalor.songs.zahrahits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveCurrent, so the reply to that final save
        // reaches no receiver of this instance. The map is then detached from this service's
        // callbacks and dropped.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START_NOT_STICKY means the system does not
        // recreate the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing name falls back to currentFilename. With ONLY_IF_CHANGED set,
            // the save is skipped when hasPendingChanges is false.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                save(filename);
            } else {
                if (hasPendingChanges()) {
                    save(filename);
                }
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            load(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_OVERWRITE is read here as forceReload.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
                    );
        } else if (action.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * These delegates guard against cache being null, which happens only after onDestroy.
     */
    public final void setItemFlag(String name, boolean value) {
        if (cache != null) {
            cache.setFlag(name, value);
        }
    }

    public final void setItemStatus(String name, CacheState state) {
        if (cache != null) {
            cache.setStatus(name, state);
        }
    }

    public final void setItemSize(String name, int size) {
        if (cache != null) {
            cache.setSize(name, size);
        }
    }

    public final void setItemSizeAndStatus(String name, int size, CacheState state) {
        if (cache != null) {
            cache.setSizeAndStatus(name, size, state);
        }
    }

    public final CacheItem getItem(String name) {
        if (cache != null) {
            return cache.getItem(name);
        } else {
            // Falls back to CacheItem.empty() rather than null.
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String name) {
        if (cache != null) {
            return cache.isTracked(name);
        } else {
            return false;
        }
    }

    public final boolean isCached(String name) {
        if (cache != null) {
            return cache.isCached(name);
        } else {
            return false;
        }
    }

    public final String getCachePath(String name) {
        if (cache != null) {
            return cache.getCachePath(name);
        } else {
            // Null map gives an empty path, as getLocalName and getCacheDirectory do below.
            return "";
        }
    }

    public final String getLocalName(String name) {
        if (cache != null) {
            return cache.getLocalName(name);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }
}

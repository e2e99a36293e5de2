/*
 * Worker service that handles only SET_DOWNLOADED. It records a key as downloaded at a path in the
 * map of the named cache file, saves that file, and broadcasts SAVED or ERROR. The map is the one
 * registered with AudioCacheService if there is one, otherwise the file's contents, otherwise a
 * new empty map when the file is missing. It runs in the foreground through
 * AudioCacheSaver.startForeground.
 */
package com.quatalor.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quatalor.songs.zahrahits.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the named cache file's map (the registered one,
 * else the file's, else a new one), saves it, and answers SAVED with the request's extras, or
 * ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.quatalor.songs.zahrahits.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.quatalor.songs.zahrahits.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quatalor.songs.zahrahits.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.quatalor.songs.zahrahits.extra.KEY";
    private static final String EXTRA_PATH = "com.quatalor.songs.zahrahits.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no answer broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            // The registered map is used first so that the live cache sees the change; only
            // without one is the file read.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path, then flag, then status; setStatus notifies only when the status changed and a
            // listener is set, which a map read or created here never has.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            // Runs on this worker; an IOException from reading or writing leaves the result as
            // ERROR.
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so the answer carries the file name, the key and
        // the path.
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

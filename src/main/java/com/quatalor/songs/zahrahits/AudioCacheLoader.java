/*
 * Worker service that reads the cache file named in the request into an AudioCacheMap, sized by
 * AudioCacheService.defaultCacheSize(), and registers that map with AudioCacheService under the
 * file's name. It answers with a local broadcast of LOADED, FILE_NOT_FOUND or ERROR, carrying the
 * file name and the request's MERGE_AND_DELETE flag.
 */
package com.quatalor.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it under the file's name and answers LOADED,
 * FILE_NOT_FOUND or ERROR with the name and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.quatalor.songs.zahrahits.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.quatalor.songs.zahrahits.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.quatalor.songs.zahrahits.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays LOADED only when both the read and the registration finish; each catch below
        // replaces it.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename,
                    AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // The request's flag goes back unchanged, or false if the request had none.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

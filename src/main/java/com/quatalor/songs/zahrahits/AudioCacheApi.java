package com.quatalor.songs.zahrahits;

import com.quatalor.songs.zahrahits.CacheItem.CacheState;

/**
 * What the audio cache reports to those who follow it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String url, CacheState status);
    }
}

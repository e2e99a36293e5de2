package com.quatalor.songs.zahrahits;

/**
 * One cached URL: where its file lies, its size, whether the file is cached, and its status.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    int size;
    boolean flag;
    CacheState status = CacheState.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}

package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

/**
 * One entry of the audio cache: where its file is, whether that file is available, and the
 * state and progress of its download.
 */
public class CacheItem {
    /**
     * Stored by name in cache files, so renaming a constant breaks reading them.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean available;
    CacheState state = CacheState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}

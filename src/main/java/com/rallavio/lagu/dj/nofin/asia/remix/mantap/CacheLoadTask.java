package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

/**
 * What a client of the audio cache can ask and set for one item, by its key.
 */
public interface CacheLoadTask {
    interface StatusListener {
        /**
         * AudioCacheMap.setState passes the item key as file and the new state as status.
         */
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

    void setFlag(String itemKey, boolean flag);

    void setState(String itemKey, CacheItem.CacheState status);

    void setProgress(String itemKey, int progress);

    CacheItem getItem(String itemKey);

    boolean contains(String itemKey);

    boolean isCached(String itemKey);

    String getPath(String itemKey);
}

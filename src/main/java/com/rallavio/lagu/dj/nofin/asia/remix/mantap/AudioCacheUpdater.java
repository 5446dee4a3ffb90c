package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For a download that ended after AudioCacheService switched to another cache file: marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, writes that file in the foreground, and
 * broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.";

    // Set when the service is destroyed, so that a running update reports CANCELLED.
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and broadcasts nothing.
        if (intent == null || !"com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String itemKey = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            // The registered map, else the one in its file, else a new one
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch(FileNotFoundException e) {
                    // Only a missing file starts a new map; any other read error ends in ERROR, so
                    // an unreadable file is not replaced.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and availability are set before the state, so the status listener, called from
            // setState, already sees them.
            map.setPath(itemKey, path);
            map.setAvailable(itemKey, true);
            map.setState(itemKey, CacheItem.CacheState.DOWNLOADED);
            // Written even when the map is the registered one, so the file holds the download at
            // once.
            map.writeTo(this, filename);
            if (destroyed) {
                result = "CANCELLED";
            }
        } catch(IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "KEY", itemKey);
        // Only a SAVED result carries PATH and the autoplay extras; receivers of ERROR or
        // CANCELLED get KEY alone.
        if ("SAVED".equals(result)) {
            i.putExtra(EXTRA + "PATH", path);
            i.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            i.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

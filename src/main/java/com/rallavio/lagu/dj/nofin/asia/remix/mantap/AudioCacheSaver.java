package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered for FILENAME to the app's private file of
 * that name, in the foreground, and broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME";

    // Set when the service is destroyed, so that a running save reports CANCELLED.
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the helpers that write cache files in the foreground, on the channel
     * that AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // The id must equal the one AudioCacheService registers the channel under.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, notification(this));
        // Each start calls startForeground again with the same notification id, which updates the
        // one notification rather than adding another.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered with AudioCacheService is saved; with none registered under the
        // name, nothing is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.writeTo(this, filename);
                // The file is already written when CANCELLED is reported.
                if (destroyed) {
                    result = "CANCELLED";
                }
            } catch(IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

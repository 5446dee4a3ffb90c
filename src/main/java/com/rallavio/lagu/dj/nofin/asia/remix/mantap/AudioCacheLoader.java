package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.";

    // Set when the service is destroyed, so that a running load is not registered.
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            // A missing file throws FileNotFoundException here, so a failed read registers
            // nothing.
            AudioCacheMap map = AudioCacheMap.readFrom(this, filename);
            // The read can outlast the service; checked after it, a load that finished after
            // onDestroy is not registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
            }
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result is the last segment of the action, e.g. "broadcast.LOADED".
        Intent i = new Intent("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", filename);
        // The receiver reads back the mode that the load was started in.
        i.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

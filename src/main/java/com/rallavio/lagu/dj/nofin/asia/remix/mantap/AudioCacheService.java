/*
 * Runs a service that owns the current audio cache map and drives downloads, loads, saves and
 * deletions by starting helper services, then reacts to their local broadcasts in four inner
 * receivers and rebroadcasts the outcomes under AudioCache actions. Maps reach those helpers
 * through a static registry keyed by cache filename. Each started download raises activeDownloads
 * and holds a foreground notification; each finish, cancel or error lowers it, and at zero a
 * changed map is saved and the notification dropped. Change and save timestamps decide whether
 * saving is needed, and the loading and saving filenames block a repeat of a load or save already
 * running.
 */
package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Cache Service
 *
 * Hands downloads, loading and saving of Audio Cache files
 * to their own services.
 *
 * Any action taken on the Audio cache, will be broadcasted,
 *  in order to update screen or enable/disable options.
 *
 * Loading of files will be broadcasted too.
 *
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    /**
     * Notification channel id, used both when the channel is created on Android O and later and by
     * the notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * One id serves the foreground notification and every progress update, so each update replaces
     * the same notification rather than adding a new one.
     */
    private static final int DOWNLOAD_NOTIFICATION = R.id.audio_download_notification;

    /**
     * Registry of cache maps by filename, static so every instance in the process, and helper
     * services that are handed only a filename, reach the same map through getMap. It stays null
     * until the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Downloads still expected to report back. Raised once per download started here and lowered
     * by the finish, cancel and error handlers, which clamp it at zero and, on reaching zero, save
     * and leave the foreground.
     */
    private int activeDownloads;

    /**
     * Wall-clock time of the latest map change, stamped by the status listener and after each load
     * or merge.
     */
    private long lastChangeMillis;

    /**
     * Start time of the last save whose SAVED reply arrived; hasChanges compares lastChangeMillis
     * against it.
     */
    private long lastSavedMillis;

    // When the running save was started; lastSavedMillis takes it once that save is confirmed.
    private long saveStartedMillis;

    /**
     * Filename of the cache file the current map belongs to, empty until a load sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it for an empty filename, and download stamps it into
     * each download so replies can be matched to it.
     */
    String currentFile = "";

    /**
     * Filename of the load in progress, or empty. loadFile sets it and drops a second request for
     * the same name; the loader receiver clears it when that load ends.
     */
    private String loadingFilename;

    // The filename being saved to disk.
    private String savingFilename;

    /**
     * A filename to load once the running save ends, whether the save succeeds, is cancelled or
     * fails; empty means none is waiting.
     */
    private String nextSaveFilename = "";

    /**
     * When set, receives each status change after it has been broadcast.
     */
    private CacheLoadTask.StatusListener externalListener;

    // Item keys of the downloads in progress.
    private Set<String> pendingUrls;

    /**
     * The map in use. setCurrent and merge-and-delete loads replace it and onDestroy nulls it, so
     * the public accessors and setters check for null first.
     */
    AudioCacheMap audioCacheMap;

    // Broadcast module
    LocalBroadcastManager localBroadcastManager;

    /**
     * Creates the channel and posts progress updates to the foreground notification.
     */
    private NotificationManager notificationManager;

    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates only change its text
     * and bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each of the four receivers is registered once in onCreate behind a null check, and
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Builds the download notification on first use: ongoing so it cannot be swiped away, alerting
     * only once so later progress updates stay silent, and without a timestamp. Later calls return
     * the same builder with whatever text and progress were last set on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(
                    android.R.drawable.stat_sys_download
                ).setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;

    }

    /**
     * Returns the part after the last slash, falling back to a backslash only when no forward
     * slash exists. "/music/a/song.mp3" gives "song.mp3", "C:\x\b.mp3" gives "b.mp3", a name with
     * no separator comes back whole, and both a trailing slash and null give an empty string.
     */
    private static String fileNameOf(String s) {
        if (s == null) {
            return "";
        }
        int i = s.lastIndexOf('/');
        if (i < 0) {
            i = s.lastIndexOf('\\');
        }
        return (i >= 0) ? s.substring(i + 1) : s;
    }

    /**
     * Creates the set on first use; the handlers set it back to null once it is emptied, so null
     * means nothing is pending. Adding a key already present changes nothing.
     */
    private void addPending(final String itemKey) {
        if(null == pendingUrls) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(itemKey);
    }

    /**
     * Turns a delete result reported by the map into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path.
     */
    private final AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(
            final String itemKey,
            final String path,
            final boolean success)
        {
            if(success) {
                broadcastDeleted(itemKey, path);
            } else {
                broadcastError(itemKey,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to every map made current here. Each state change stamps lastChangeMillis, which
     * makes hasChanges true, broadcasts STATUS_CHANGE with the state's enum name and the file,
     * then forwards to externalListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
            // Broadcast status
            Intent i = new Intent();
            i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.STATUS", status.name());
            i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILE", file);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
            if(externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(
                    file, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a ServiceBinder around this instance so they can call its methods
        // directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Null or empty filenames are ignored; a null map unregisters the filename and any other map
     * replaces its entry. The guards also keep nulls out of the ConcurrentHashMap, which rejects
     * them.
     */
    public static void registerMap(String file, AudioCacheMap map) {
        if(file == null || file.length() <= 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(map == null) {
            cacheMaps.remove(file);
        } else {
            cacheMaps.put(file, map);
        }
    }

    /**
     * Reads the flag markNotFound stores for this filename in the "AudioCacheService" preferences;
     * an empty filename, missing preferences or a missing flag all give false.
     */
    static boolean hasNotFound(Context context, String filename) {
        if(filename.length() <= 0) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(
            "AudioCacheService",
            Context.MODE_PRIVATE);
        if(preferences == null) {
            return false;
        }
        return preferences.getBoolean(
            "notfound_" + filename,
            false);
    }

    /**
     * lastChangeMillis is stamped on every status change and after loads, and lastSavedMillis takes
     * the start time of a save once it is confirmed, so this saves only if something changed after
     * the last confirmed save started.
     */
    private void saveIfChanged() {
        if(hasChanges()) {
            // Saves under currentFile with the current map; startSave drops the request when
            // either is missing.
            startSave(this.currentFile, this.audioCacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for file, doing nothing for an empty filename, a null map, or a file
     * already being saved. The saver receives only the filename, so the map is registered under it
     * first. savingFilename and saveStartedMillis are set before the start so the SAVED reply can
     * be matched and its start time promoted into lastSavedMillis.
     */
    private void startSave(String file, AudioCacheMap map) {
        if(file == null || file.length() <= 0) {
            return;
        }
        if(map == null) {
            return;
        }
        if(file.equals(this.savingFilename)) {
            return;
        }
        final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(file, map);
        serviceIntent.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME", file);
        this.savingFilename = file;
        this.saveStartedMillis = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Null when the filename is null or empty, when nothing has been registered yet, or when the
     * filename has no map.
     */
    public static AudioCacheMap getMap(String filename) {
        if(filename == null || filename.length() <= 0 ||
            cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Stores notfound_ plus the filename as true; apply writes to disk in the background, while
     * later reads in this process see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(
            "AudioCacheService",
            Context.MODE_PRIVATE);
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    // True when the map changed after the last save.
    private boolean hasChanges() {
        // Example: a change at 100, a save starting at 150, another change at 170, then SAVED
        // arriving: lastSavedMillis becomes 150 and 170 > 150, so this stays true. With both at
        // their initial 0 it is false.
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Broadcasts a generic ERROR with an empty FILE and no message, for outcomes that carry
     * nothing more specific.
     */
    void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything below, since the receivers register on it and every outcome
        // is broadcast through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the notification channel
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; on older versions the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map that is unset or is the shared default map is swapped for a private one wired to
        // deleteListener, so this service's listeners are not attached to the shared default.
        if(this.audioCacheMap == null ||
            this.audioCacheMap == AudioCacheMap.defaultMap)
        {
            this.audioCacheMap = new AudioCacheMap(this.deleteListener);
        }
        // From here on every status change stamps lastChangeMillis and goes out as STATUS_CHANGE.
        this.audioCacheMap.statusListener = this.statusListener;

        // FileDownloaderReceiver
        if(this.downloaderReceiver == null) {
            // Listens for every FileDownloader outcome, including progress, which drives the
            // notification.
            IntentFilter filter = new IntentFilter("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(
                this.downloaderReceiver,
                filter);
        }

        // AudioCacheSaverReceiver
        if(this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(
                this.saverReceiver,
                filter);
            // No save can be matched before its receiver exists, so the guard name is reset along
            // with the registration; the loader receiver below does the same for loads.
            this.savingFilename = "";
        }

        // AudioCacheLoaderReceiver
        if(this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(
                this.loaderReceiver,
                filter);
            this.loadingFilename = "";
        }

        // AudioCacheUpdaterReceiver
        if(this.updaterReceiver == null) {
            // Receives AudioCacheUpdater replies for downloads that were written into a cache file
            // other than the current one.
            IntentFilter filter = new IntentFilter("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(
                this.updaterReceiver,
                filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only creates and starts the service; START_NOT_STICKY means the system does not
        // recreate it after killing it, unless intents are still waiting to be delivered.
        if(action.equals("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.action.START")) {
            // Call this when audio cache service is started
            return Service.START_NOT_STICKY;
        }

        if(action.equals("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.action.SAVE_CACHE")) {
            // Save cache to disk
            String filename = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME");
            if(filename == null || filename.length() <= 0) {
                // Will use the current filename
                filename = this.currentFile;
            }
            // Only save if things have changed
            // when asked to.
            final boolean onlyIfChanged =
                intent.getBooleanExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.ONLY_IF_CHANGED",
                    false
                );
            // onlyIfChanged defaults to false, so a plain SAVE_CACHE always saves; with it set,
            // the save runs only when hasChanges is true. startSave still drops a filename already
            // being saved.
            if(!onlyIfChanged || hasChanges()) {
                save(filename);
            }
            return Service.START_NOT_STICKY;
        }

        if(action.equals("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.action.LOAD_CACHE")) {
            // Load cache from disk
            String filename = intent.getStringExtra(
                "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME");
            if(filename == null || filename.length() <= 0) {
                // Will use the current filename
                filename = this.currentFile;
            }
            // Makes this file current, merging the previous map into a map already registered for
            // it, or starting a disk load when none is registered.
            setCurrent(filename, true);
            return Service.START_NOT_STICKY;
        }

        // Accepted and ignored.
        if(action.equals("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }

        if(action.equals("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.action.DOWNLOAD")) {
            // Overwrite and autoplay default to false; the outcome arrives later as DOWNLOADING,
            // DOWNLOADED, ALREADY_IN_CACHE, CANCELLED or ERROR broadcasts. There is no return in
            // this branch, so control continues to the final return.
            download(
                intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI"),
                intent.getBooleanExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUTOPLAY_INTENT")
            );
        }

        if(action.equals("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.action.DELETE")) {
            // The outcome is reported by a DELETED or ERROR broadcast once the file delete
            // finishes.
            delete(intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no late reply touches state that is about to be cleared; the guard
        // names are reset to match their reset in onCreate.
        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if(this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if(this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run while audioCacheMap and currentFile are still set, since the save reads them.
        // Its SAVED reply can no longer be received, so lastSavedMillis is not updated.
        this.saveIfChanged();
        // The map may stay in the static registry after this instance is gone, so its listeners
        // are cleared to stop it from calling into a destroyed service.
        if(this.audioCacheMap != null) {
            this.audioCacheMap.statusListener = null;
            this.audioCacheMap.deleteListener = null;
        }
        this.audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public final void setFlag(String itemKey, boolean flag) {
        // With no current map the flag is dropped silently; setState and setProgress behave the
        // same way.
        if(this.audioCacheMap == null) {
            return;
        }

        this.audioCacheMap.setAvailable(itemKey, flag);
    }

    @Override
    public final void setState(String itemKey, CacheItem.CacheState status) {
        if(this.audioCacheMap != null) {
            this.audioCacheMap.setState(itemKey, status);
        }
    }

    @Override
    public final void setProgress(String itemKey, int progress) {
        if(this.audioCacheMap != null) {
            this.audioCacheMap.setProgress(itemKey, progress);
        }
    }



    /*
     * Save will occur in a background service.
     */
    final void save(final String filename) {
        // Will ignore if filename is null or empty
        startSave(filename, this.audioCacheMap);
    }

    /**
     * Starts AudioCacheLoader for filename unless it is empty or already loading. loadingFilename
     * is set before the start so the loader receiver can match the reply. A waiting
     * nextSaveFilename equal to this name is cleared because this load already covers it.
     */
    final void loadFile(final String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(filename.equals(this.loadingFilename)) {
            return;
        }
        final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME", filename);
        this.loadingFilename = filename;
        this.startService(serviceIntent);
        if(filename.equals(this.nextSaveFilename)) {
            this.nextSaveFilename = "";
        }
    }

    /**
     * With no map registered for filename, a fresh empty map is made current and registered, the
     * previous map is dropped without merging whatever reuse says, and a disk load starts. With a
     * map registered, it takes over both listeners, absorbs the previous map when reuse is set and
     * the two differ, and becomes current. currentFile follows in both cases.
     */
    final void setCurrent(String filename, boolean reuse) {
        // Example: LOAD_CACHE for "a" with nothing registered makes an empty map current under
        // "a"; when LOADED for "a" arrives, the receiver calls back here and whatever map is then
        // registered for "a" becomes current, merged with the previous one if they differ.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if(map == null) {
            this.audioCacheMap = new AudioCacheMap(this.deleteListener);
            this.audioCacheMap.statusListener = this.statusListener;
            // Register this as a valid map
            AudioCacheService.registerMap(filename, this.audioCacheMap);
            // Try to load file
            this.loadFile(filename);
        } else {
            // We have a map registered.
            // Make it main one
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;
            // If reuse merge former map
            if(reuse && this.audioCacheMap != null && map != this.audioCacheMap) {
                map.mergeFrom(this.audioCacheMap);
            }
            this.audioCacheMap = map;
        }
        this.currentFile = filename;
    }

    /**
     * False when nothing is pending or the key is null.
     */
    final boolean isPending(final String itemKey) {
        return (this.pendingUrls != null &&
            itemKey != null &&
            this.pendingUrls.contains(itemKey));
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a new
     * download was started. Returns false when there is no map, the key is empty, or
     * DownloadPolicy refuses. overwrite skips the cache check, and a cached entry whose file has
     * gone is downloaded again.
     */
    public final boolean download(String itemKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (this.isPending(itemKey)) {
            // Already in pending
            return true;
        }

        if (this.audioCacheMap == null ||
            itemKey == null ||
            itemKey.length() <= 0)
        {
            return false;
        }

        if (!overwrite && this.audioCacheMap.isCached(itemKey)) {
            final String path = this.audioCacheMap.getPath(itemKey);
            // When the file is already cached, the item is marked READY and ALREADY_IN_CACHE is
            // broadcast, and nothing is added to the download count.
            if (new File(path).exists()) {
                // Broadcast Already In Cache
                this.audioCacheMap.setState(itemKey, CacheItem.CacheState.READY);
                Intent i = new Intent();
                i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI", itemKey);
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH", path);
                this.localBroadcastManager.sendBroadcast(i);
                return true;
            }
        }

        if(!DownloadPolicy.isAllowed()) {
            return false;
        }
        this.audioCacheMap.setState(itemKey, CacheItem.CacheState.QUEUED);

        // Make sure directory exists
        File parent = new File(this.audioCacheMap.getDirectory());
        // The result is ignored; mkdirs also returns false when the folders already exist.
        parent.mkdirs(); // Creates folders if they don't exists

        // A new path is created and stored on the item for each download, and the download intent
        // reads it back through getPath.
        final String path = this.audioCacheMap.createPath(itemKey);
        this.audioCacheMap.setPath(itemKey, path);

        // Call the Download module
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        // Besides the source and target, the intent carries the current cache filename, which
        // comes back in every FileDownloader broadcast and sets forCurrent in the receiver.
        downloadIntent.putExtra(
            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI",
            itemKey
        );
        downloadIntent.putExtra(
            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH",
            this.audioCacheMap.getPath(itemKey)
        );
        downloadIntent.putExtra(
            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.ACCEPT_HEADER",
            "audio/*"
        );
        downloadIntent.putExtra(
            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUTOPLAY",
            autoplay
        );
        // The filename for this AudioCacheMap
        downloadIntent.putExtra(
            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUDIO_CACHE_FILENAME",
            this.currentFile
        );
        // The current time in milliseconds
        downloadIntent.putExtra(
            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TIMESTAMP",
            System.currentTimeMillis()
        );
        // Handle the Autoplay message
        if(autoplayIntent != null) {
            downloadIntent.putExtra(
                "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUTOPLAY_INTENT",
                autoplayIntent
            );
        }
        downloadIntent.putExtra(
            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.OVERWRITE",
            false
        );
        // Make sure to set unacceptable mime types
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes
        );
        // The shared builder's text is cleared for the new download before the notification is
        // posted.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // Each count must be undone by one CANCELLED, ERROR or DOWNLOADED reply, or by an
        // AudioCacheUpdater reply for a key that is still pending, before the service leaves the
        // foreground.
        this.activeDownloads++;

        // Because the id is always the same, this reposts one notification however many downloads
        // are running.
        this.startForeground(DOWNLOAD_NOTIFICATION, notification);
        this.startService(downloadIntent);
        // The key is marked pending only at this point, so a second call for it returns true at
        // the top without starting another download.
        this.addPending(itemKey);

        return true;
    }

    public final boolean download(String itemKey) {
        // Defaults: keep a cached copy, no autoplay, and no autoplay intent.
        return this.download(itemKey, false, false, null);
    }

    /**
     * Returns false for a missing map, an empty key, a policy refusal or an item that is not
     * cached. Otherwise it returns true, which only means the request was handled: an empty path
     * needs nothing, a missing file is just marked unavailable and READY, and an existing file is
     * deleted on a background task whose result comes by broadcast.
     */
    public final boolean delete(final String fromUri) {
        if (this.audioCacheMap == null ||
            fromUri == null ||
            fromUri.length() <= 0) {

            return false;
        }

        if (!DownloadPolicy.isAllowed() || !this.audioCacheMap.isCached(fromUri)) {
            return false;
        }

        final String path = this.audioCacheMap.getPath(fromUri);
        if (path == null || path.length() <= 0) {
            return true;
        }

        if (!new File(path).exists()) {
            this.audioCacheMap.setAvailable(fromUri, false);
            this.audioCacheMap.setState(fromUri, CacheItem.CacheState.READY);
            return true;
        }

        AsyncFileDeleter deleter = new AsyncFileDeleter(
            new AsyncFileDeleter.FileDeleteCallback() {
                @Override
                public void onFileDeleted(boolean success) {
                    // The callback reads audioCacheMap only when the delete finishes, so it acts
                    // on whichever map is live at that time; after onDestroy there is none.
                    final AudioCacheMap map = AudioCacheService.this.audioCacheMap;
                    if(success) {
                        if(map != null) {
                            map.setAvailable(
                                fromUri,
                                false
                            );
                            map.setState(
                                fromUri,
                                CacheItem.CacheState.READY
                            );
                        }
                        // DELETED goes out even when there was no map left to update.
                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                    } else {
                        AudioCacheService.this.broadcastError(
                            fromUri,
                            getString(R.string.unable_to_delete_file, path)
                        );
                    }
                }
            }
        );
        deleter.execute(path);
        return true;
    }

    @Override
    public final CacheItem getItem(String itemKey) {
        // Fallbacks when there is no map: an empty item here, false from contains and isCached,
        // and an empty path from getPath.
        if(this.audioCacheMap != null) {
            return this.audioCacheMap.getItem(itemKey);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean contains(String itemKey) {
        if(this.audioCacheMap != null) {
            return this.audioCacheMap.contains(itemKey);
        }

        return false;
    }

    @Override
    public final boolean isCached(String itemKey) {
        if(this.audioCacheMap != null) {
            return this.audioCacheMap.isCached(itemKey);
        }

        return false;
    }

    @Override
    public final String getPath(String itemKey) {
        if(this.audioCacheMap != null) {
            return this.audioCacheMap.getPath(itemKey);
        }

        return "";
    }

    /**
     * Handles AudioCacheLoader replies. Merge-and-delete replies fold another cache file into the
     * current map. Ordinary replies count only when they name the file being loaded or the current
     * file, so replies for a file that is no longer current are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME"
                );
                if(filename == null || filename.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.MERGE_AND_DELETE",
                    false
                );

                // Example: with currentFile "main" and a merge-and-delete LOADED for "old", the
                // map registered as "old" takes both listeners, absorbs the current map, becomes
                // current and is registered as "main". The "old" file is then deleted in the
                // background and flagged as not found, "old" leaves the registry, and the change
                // stamp makes the next saveIfChanged write the merged map to "main".
                if(mergeAndDelete) {
                    // We will merge the loaded AudioCacheMap in here
                    // and delete its file.

                    // The current file is never merged and deleted
                    AudioCacheMap map = null;
                    // A request naming the current file leaves map null and is ignored like a
                    // missing map.
                    if(!filename.equals(currentFile)) {
                        map = getMap(filename);
                    }
                    if(map != null) {
                        // Fix the deleteListener and statusListener
                        map.deleteListener = deleteListener;
                        map.statusListener = statusListener;
                        // Now we should merge from current to this map.
                        if(map != audioCacheMap && audioCacheMap != null) {
                            map.mergeFrom(audioCacheMap);
                        }
                        audioCacheMap = map;
                        // register map for current file
                        registerMap(currentFile, audioCacheMap);
                        // The saved file has been loaded and merged,
                        // so it is deleted.
                        File toDelete = getFileStreamPath(filename);
                        // getFileStreamPath points into the app's private files folder, where
                        // files written with openFileOutput are kept.
                        final String path = toDelete.getAbsolutePath();
                        if (toDelete.exists()) {
                            AsyncFileDeleter deleter = new AsyncFileDeleter(
                                new AsyncFileDeleter.FileDeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean success) {
                                    }
                                }
                            );
                            // The delete result is not used; the not-found flag below is set
                            // whether the delete works or not.
                            deleter.execute(path);
                        }
                        // Remember that there's no file any more.
                        markNotFound(AudioCacheService.this, filename);
                        if(filename.length() > 0) {
                            if (cacheMaps != null)
                                cacheMaps.remove(filename);
                        }

                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Returns before loadingFilename is cleared, so merge loads leave the load
                        // guard untouched.
                        return;
                    } else {
                        // With no map for the file, or when it is the current file, nothing is
                        // merged or broadcast.
                        return;
                    }

                } else {

                    // A load that finishes after currentFile has moved to another file is ignored.
                    if (!filename.equals(currentFile)) {
                        return;
                    }

                    // setCurrent takes whatever map is now registered for the file as current,
                    // merging in the map used while loading when the two differ.
                    setCurrent(filename, true);

                    // We finished loading
                    // this loaded filename should not
                    // try to save the same file.
                    if (filename.equals(nextSaveFilename)) {
                        nextSaveFilename = "";
                    }
                }

                // Stamping a change marks the loaded state as unsaved, so the next saveIfChanged
                // writes it.
                lastChangeMillis = System.currentTimeMillis();

                // Broadcast this so other listeners doing something
                broadcastLoaded(filename);
                // If we loaded but didn't merge and delete
                // We need to clear up loading state.

                loadingFilename = "";
            } else if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME"
                );
                // Only the load in progress can be cancelled; any other filename is ignored.
                if(filename == null ||
                    !filename.equals(loadingFilename))
                {
                    return;
                }
                // Broadcast this so other listeners doing something...
                broadcastCancelled(filename);

                loadingFilename = "";
            } else if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.MERGE_AND_DELETE",
                    false
                );
                // A missing file during a merge only records the flag, so later hasNotFound checks
                // return true for it, and no error is reported.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if(filename == null ||
                    !filename.equals(loadingFilename))
                {
                    return;
                }
                AudioCacheService.this.sendError();
                loadingFilename = "";
            } else if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.MERGE_AND_DELETE",
                    false
                );
                // Errors in merge loads are dropped silently.
                if(mergeAndDelete) {
                    return;
                }
                if(filename == null ||
                    !filename.equals(loadingFilename)) {
                    return;
                }
                AudioCacheService.this.sendError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the file in savingFilename and ignores any other name.
     * Each outcome clears savingFilename so a new save can start, then loads nextSaveFilename if
     * one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME"
                );
                if(filename == null) {
                    return;
                }
                // A reply for a different or earlier save is ignored, so it cannot advance
                // lastSavedMillis.
                if(!filename.equals(savingFilename)) {
                    return;
                }

                // Changes made while this save ran keep hasChanges true, since the saver may have
                // written the map before them.
                lastSavedMillis = saveStartedMillis;

                // Now broadcast saved
                Intent i = new Intent();
                // The AudioCache SAVED broadcast passes the saved filename on to listeners.
                i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME", filename);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(i);

                savingFilename = "";

                if(AudioCacheService.this.nextSaveFilename != null &&
                    AudioCacheService.this.nextSaveFilename.length() > 0)
                {
                    // We have a next save, load it now
                    AudioCacheService.this.loadFile(
                        AudioCacheService.this.nextSaveFilename
                    );
                    AudioCacheService.this.nextSaveFilename = "";
                }
            } else if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME"
                );
                if(filename == null ||
                    !filename.equals(savingFilename))
                {
                    return;
                }
                // A cancelled save leaves lastSavedMillis alone, so hasChanges stays true and the
                // next saveIfChanged tries again.
                broadcastCancelled(filename);
                savingFilename = "";

                if(AudioCacheService.this.nextSaveFilename != null &&
                    AudioCacheService.this.nextSaveFilename.length() > 0) {
                    // We have a next save, load it now
                    AudioCacheService.this.loadFile(
                        AudioCacheService.this.nextSaveFilename
                    );
                    AudioCacheService.this.nextSaveFilename = "";
                }
            } else if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME"
                );
                if(filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // A failed save also leaves lastSavedMillis alone, so the changes are still
                // counted as unsaved.
                AudioCacheService.this.sendError();
                savingFilename = "";

                if(AudioCacheService.this.nextSaveFilename != null &&
                    AudioCacheService.this.nextSaveFilename.length() > 0) {
                    // We have a next save, load it now
                    AudioCacheService.this.loadFile(
                        AudioCacheService.this.nextSaveFilename
                    );
                    AudioCacheService.this.nextSaveFilename = "";
                }
            }
        }
    }

    /**
     * forCurrent compares the cache filename that download stamped into the request with
     * currentFile. Apart from the updater hand-off for finished downloads, each branch ignores
     * items that are neither for the current file nor in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // This receiver handles broadcasts from FileDownloader.

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUDIO_CACHE_FILENAME"
            );

            // Make this a local boolean value for understanding purposes.
            boolean forCurrent = filename != null &&
                filename.equals(currentFile);

            if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String itemKey = intent.getStringExtra(
                        "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI"
                );
                if(itemKey == null || itemKey.length() <= 0) {
                    return;
                }

                // Check if this is worth saving
                if(!forCurrent && !AudioCacheService.this.audioCacheMap.contains(itemKey)) {
                    // We won't be saving anything right now.
                    return;
                }

                String path = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH");

                // Only the state and the pending set change here; activeDownloads is not raised
                // for this reply.
                AudioCacheService.this.audioCacheMap.setState(itemKey, CacheItem.CacheState.DOWNLOADING);
                AudioCacheService.this.addPending(itemKey);
                // Now broadcast it...
                Intent i = new Intent();
                i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI", itemKey);
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH", path);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
            }

            // A finished file is handled in two steps: the current map records it and the count
            // may drop, then, for a download stamped with another cache file, AudioCacheUpdater is
            // asked to record it in that file.
            if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String itemKey = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI"
                );
                if(itemKey == null || itemKey.length() <= 0) {
                    return;
                }

                // Check if this is worth saving
                if(forCurrent || AudioCacheService.this.audioCacheMap.contains(itemKey)) {
                        String path = intent.getStringExtra(
                            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH"
                        );
                        // The path is not set here; download stored it on the item before
                        // starting.
                        AudioCacheService.this.audioCacheMap.setAvailable(
                            itemKey,
                            true
                        );
                        AudioCacheService.this.audioCacheMap.setState(
                            itemKey,
                            CacheItem.CacheState.DOWNLOADED
                        );

                    // Handle the Autoplay message
                    if(intent.getBooleanExtra(
                            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUTOPLAY",
                            false
                        ))
                    {
                        // Autoplay fires only when both the flag and a PendingIntent were sent; a
                        // cancelled PendingIntent is ignored.
                        PendingIntent autoplay =
                            intent.getParcelableExtra(
                                "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUTOPLAY_INTENT"
                            );
                        if(autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // We need to decrease the activeDownloads
                    boolean decreaseDownloads = forCurrent || AudioCacheService.this.isPending(itemKey);
                    // Remove it from pending
                    if(AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(itemKey);
                        // An emptied set goes back to null, the no-pending value that isPending
                        // and addPending expect.
                        if(AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    // Now broadcast it...
                    AudioCacheService.this.broadcastDownloaded(itemKey, path);

                    // Only downloads this service counted are undone: those for the current file
                    // or still pending. Example: with two downloads running, the first reply
                    // leaves 1; the second brings it to 0, which saves the map if it changed and
                    // removes the notification, since stopForeground(true) takes it down.
                    if(decreaseDownloads) {
                        AudioCacheService.this.activeDownloads--;
                        // No more downloads happening...
                        // We will save if the map has changed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            // Clamped so that replies outnumbering the counted starts cannot drive
                            // the count below zero.
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // If not for the current map, AudioCacheUpdater
                // writes the item to its cache file.
                if(!forCurrent) {
                    // Needs a non-empty cache filename, key and path; if any is missing, the other
                    // cache file is not updated.
                    String path = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH");
                    if (filename != null &&
                        filename.length() > 0 &&
                        itemKey != null &&
                        itemKey.length() > 0 &&
                        path != null &&
                        path.length() > 0) {

                        Intent updaterIntent = new Intent(
                            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            AudioCacheService.this.getApplicationContext(),
                            AudioCacheUpdater.class
                        );
                        // Copy extras from the FileDownloader broadcast
                        updaterIntent.putExtras(intent.getExtras());
                        // All the downloader's extras are copied first, then the cache filename is
                        // set again and the key and path are added under KEY and PATH.
                        updaterIntent.putExtra(
                            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUDIO_CACHE_FILENAME",
                            filename
                        );
                        updaterIntent.putExtra(
                            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.KEY",
                            itemKey
                        );
                        updaterIntent.putExtra(
                            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.PATH",
                            path
                        );
                        // Started as a foreground service; its reply reaches
                        // AudioCacheUpdaterReceiver, which undoes the count for a key that is
                        // still pending.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // Progress only updates the notification; the map and the counters are left unchanged.
            if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String itemKey = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI"
                );
                if(itemKey == null || itemKey.length() <= 0) {
                    return;
                }

                // Check if this is worth saving
                if(!forCurrent && !AudioCacheService.this.audioCacheMap.contains(itemKey)) {
                    // We won't be saving anything right now.
                    return;
                }

                long progress = intent.getLongExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.PROGRESS_BYTES",
                    0
                );
                long total = intent.getLongExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TOTAL_BYTES",
                    0
                );

                String toPath = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH");
                // Example: TO_PATH "/cache/track.mp3" with 1,000,000 of 4,000,000 bytes shows
                // "track.mp3" with a bar a quarter full.
                String title = toPath != null ? fileNameOf(toPath) : "";

                Notification notification = getNotificationBuilder()
                    .setContentText(title)
                    .setProgress((int)total, (int)progress, false)
                    .build();

                // Posting under the foreground id replaces the notification that startForeground
                // posted.
                AudioCacheService.this.notificationManager.notify(DOWNLOAD_NOTIFICATION, notification);
            }

            if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI"
                );
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // If not for current then not interested
                if(!forCurrent && !AudioCacheService.this.audioCacheMap.contains(fromUri)) {
                    return;
                }

                // Marked CANCELLED, then counted down the same way as a finished download.
                AudioCacheService.this.audioCacheMap.setState(
                    fromUri,
                    CacheItem.CacheState.CANCELLED
                );

                // Same rule as for finished downloads: only counts for the current file or a
                // pending key are undone.
                boolean decreaseDownloads = forCurrent || AudioCacheService.this.isPending(fromUri);
                // Remove it from pending
                if(AudioCacheService.this.pendingUrls != null) {
                    AudioCacheService.this.pendingUrls.remove(fromUri);
                    if(AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                }

                if(decreaseDownloads) {
                    AudioCacheService.this.activeDownloads--;
                    // No more downloads happening...
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

            if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI"
                );
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // If not for current then not interested
                if(!forCurrent && !AudioCacheService.this.audioCacheMap.contains(fromUri)) {
                    return;
                }

                // Marked ERROR before the error is reported and the count handled.
                AudioCacheService.this.audioCacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                String message = intent.getStringExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.ERROR_MESSAGE"
                );

                // A non-empty message is sent in the FILE extra; without one, sendError sends an
                // empty FILE.
                if(message != null && message.length() > 0) {
                    // Now broadcast it...
                    Intent i = new Intent();
                    i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILE", message);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
                } else {
                    AudioCacheService.this.sendError();
                }

                // Failed downloads release their count like cancelled ones, so an error still lets
                // the service leave the foreground.
                boolean decreaseDownloads = forCurrent || AudioCacheService.this.isPending(fromUri);
                // Remove it from pending
                if(AudioCacheService.this.pendingUrls != null) {
                    AudioCacheService.this.pendingUrls.remove(fromUri);
                    if(AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                }

                if(decreaseDownloads) {
                    AudioCacheService.this.activeDownloads--;
                    // No more downloads happening...
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies. A key that is still pending is taken off the set and its
     * count undone; a key already handled by the downloader reply only gets its DOWNLOADED
     * broadcast again on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String itemKey = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.KEY");
                if(itemKey == null || itemKey.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.PATH");

                // Autoplay is read from the reply's own extras, so it fires only when the reply
                // carries both the flag and a PendingIntent.
                if(intent.getBooleanExtra(
                    "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUTOPLAY",
                    false))
                {
                    PendingIntent autoplay =
                        intent.getParcelableExtra(
                            "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.AUTOPLAY_INTENT"
                        );
                    if(autoplay != null) {
                        try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // If it was pending, then we will remove from pending
                if(isPending(itemKey)) {
                    // Remove it from pending
                    if (AudioCacheService.this.pendingUrls != null) {
                        // Example: a download for another cache file whose key is not in the
                        // current map skips the first step of the DOWNLOADED handling and stays
                        // pending; this SAVED reply then removes it and brings the count down.
                        AudioCacheService.this.pendingUrls.remove(itemKey);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    // Now broadcast it...
                    AudioCacheService.this.broadcastDownloaded(itemKey, path);
                    // We need to decrease the activeDownloads
                    AudioCacheService.this.activeDownloads--;
                    // No more downloads happening...
                    // We will save if the map has changed.
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    // Not pending means the downloader reply already undid the count, so only the
                    // broadcast is repeated here.
                    AudioCacheService.this.broadcastDownloaded(itemKey, path);
                }
            } else if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates undo a pending count but broadcast nothing.
                final String itemKey = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.KEY");
                if(itemKey == null || itemKey.length() <= 0) {
                    return;
                }
                if(isPending(itemKey)) {
                    // Remove it from pending
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(itemKey);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    // We need to decrease the activeDownloads
                    AudioCacheService.this.activeDownloads--;
                    // No more downloads happening...
                    // We will save if the map has changed.
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String itemKey = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.KEY");
                if(itemKey == null || itemKey.length() <= 0) {
                    return;
                }
                if(isPending(itemKey)) {
                    // Remove it from pending
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(itemKey);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    // We need to decrease the activeDownloads
                    AudioCacheService.this.activeDownloads--;
                    // No more downloads happening...
                    // We will save if the map has changed.
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * DOWNLOADED with the source key in FROM_URI and the file path in TO_PATH.
     */
    final void broadcastDownloaded(String itemKey, String path) {
        // Now broadcast it...
        Intent i = new Intent();
        i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI", itemKey);
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * ERROR with the message under ERROR_MESSAGE and the first argument under FILE; callers in
     * this class pass an item key there.
     */
    final void broadcastError(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED with the key in FROM_URI and the deleted path in TO_PATH.
     */
    final void broadcastDeleted(String itemKey, String filename) {
        // Now broadcast it...
        Intent i = new Intent();
        i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FROM_URI", itemKey);
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * LOADED with the cache filename, sent after both ordinary and merge loads.
     */
    final void broadcastLoaded(String filename) {
        // Now broadcast it...
        Intent i = new Intent();
        i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * CANCELLED with the filename, used for both cancelled loads and cancelled saves.
     */
    final void broadcastCancelled(String filename) {
        // Now broadcast it...
        Intent i = new Intent();
        i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(i);
    }
}

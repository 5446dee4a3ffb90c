/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through a status persisted to SharedPreferences and a local broadcast. onHandleIntent
 * dispatches by action: LOAD reads a file through Playlist.Store in loadPlaylist, EXPAND builds a
 * larger playlist from the current one plus string-array resources via Playlist.Expander and can
 * save it afterwards, and SAVE writes the current playlist with savePlaylist. The static
 * currentPlaylist holds the result shared with other components, and the static readStatus and
 * isBusy helpers let callers check progress from the stored status. A CANCEL intent is handled in
 * onStartCommand on the main thread, setting flags the worker checks once loading or expanding
 * returns.
 */
package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556381_PlaylistManager extends IntentService {
    // Playlist currently shared with other components
    private static Playlist currentPlaylist;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * it is volatile for visibility between them.
     */
    private volatile Playlist.Store store;
    /**
     * Per-instance copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name. It starts as UNKNOWN, unlike the persisted copy that readStatus
     * returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it stays true for this instance, so any LOAD or EXPAND handled afterwards ends as
     * cancelled.
     */
    private volatile boolean cancelled; // accessed by onStartCommand
    private LocalBroadcastManager broadcastManager;
    /**
     * Created only by EXPAND and kept afterwards, so a later LOAD on the same instance also checks
     * its cancelled flag.
     */
    private volatile Playlist.Expander expander;

    public Audio556381_PlaylistManager() {
        super("Audio556381_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent; the max age of 0 makes loadPlaylist skip the staleness
     * check, so a saved file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent i = new Intent("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.action.LOAD", null, ctx, Audio556381_PlaylistManager.class);
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Every exit except a
     * cancelled load writes a final status first, so callers can read the reason from status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Load the saved playlist file
        PlaylistStatus errorStatus = null;
        Playlist playlist = null;
        // Assigned before reading so a CANCEL arriving during the read can reach this store
        // through the field.
        store = new Playlist.Store();
        try {
            // Taken before the read, so time spent loading does not add to the file's age.
            long cutoffTime = System.currentTimeMillis();
            store.load(this, fileName);
            // A cancelled load leaves the status at whatever the caller set (LOADING) and
            // returns null; a failed one reports ERROR_LOADING.
            if (!store.isCancelled() && store.state != Playlist.Store.StoreState.FAILED) {
                long age = cutoffTime - store.timestamp;
                // With maxAge of one day (86,400,000 ms) and a file stamped 90,000,000 ms before
                // cutoff, age exceeds maxAge and STALE is returned; a stamp later than cutoff
                // gives a negative age, also stale. A maxAge of 0 or less skips both tests.
                if (maxAge > 0L && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(store, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for
                // cancellation and publishes it to currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } else if (store.state == Playlist.Store.StoreState.FAILED) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        } catch(FileNotFoundException e) {
            // A missing file gets its own NOT_FOUND status, kept apart from read errors.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch(IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so any component can call it; with no
     * stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper appContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = appContext.getSharedPreferences("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.";
    }

    /**
     * Lets other components publish the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name fails at once with ERROR_SAVING and an error broadcast carrying
        // whatever name was given.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Save the playlist
        setStatus(PlaylistStatus.SAVING);
        // The store carries the save state, which onDestroy and onStartCommand inspect and may
        // change while writing is under way.
        store = new Playlist.Store(playlist);
        try {
            DataOutputStream os = null;
            try {
                store.state = Playlist.Store.StoreState.SAVING;
                os = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                store.write(os);
                store.state = Playlist.Store.StoreState.SAVED;
            } catch(IOException e) {
                // Marked FAILED, then rethrown so the outer handler reports ERROR_SAVING after the
                // stream is closed.
                store.state = Playlist.Store.StoreState.FAILED;
                throw e;
            } finally {
                // The nested finally makes close run even if flush throws; an exception from
                // either goes to the outer handler.
                if (os != null) {
                    try {
                        os.flush();
                    } finally {
                        os.close();
                    }
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVED is stored before the broadcast, so a receiver calling readStatus already sees it.
        setStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously on the
     * calling thread, so the stored value is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the reason, so setStatus must be called first; null file
     * names and ids are left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        // Like the other isBusy helpers, this reads the persisted status, so it reflects the last
        // status any instance stored.
        return readStatus(appContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper appContext) {
        PlaylistStatus status = readStatus(appContext);
        // EXPANDING counts as busy here and in isBusySaving, matching an EXPAND that can end with
        // savePlaylist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper appContext) {
        PlaylistStatus status = readStatus(appContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create a local broadcast manager for sharing in the application
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Store or expander work still marked as in progress is flagged cancelled so a job that
        // is still running sees the flag and stops. A store is left alone while the status is
        // SAVING.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.state == Playlist.Store.StoreState.LOADING || store.state == Playlist.Store.StoreState.SAVING) {
                store.state = Playlist.Store.StoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.Expander.ExpanderState.RUNNING || expander.state == Playlist.Expander.ExpanderState.STOPPING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted first so isBusyLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILENAME");
            // The default of one day applies only when the extra is absent;
            // createLoadIntent always sends 0, which turns off the age check.
            final long maxAge = intent.getLongExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist result = loadPlaylist(fileName, maxAge);
            // Checked after the load returns: the instance flag, the store's flag or a leftover
            // expander's flag each turn the outcome into CANCELLED_LOADING, even if a playlist was
            // read.
            if (cancelled || (store != null && store.isCancelled()) || (expander !=  null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (result != null) {
                Intent i = new Intent();
                i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory("android.intent.category.DEFAULT");
                // The shared playlist is replaced only on success; a load that yields nothing
                // keeps the previous one.
                currentPlaylist = result;
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILENAME", fileName);
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.PLAYLIST_ID", result.id);
                broadcastManager.sendBroadcast(i);
            } else {
                Intent i = new Intent();
                i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory("android.intent.category.DEFAULT");
                // Carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(i);
            }
        } else if ("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Without a current playlist there is nothing to expand, so the action fails at once
            // with ERROR_EXPANDING and no playlist id.
            Playlist unexpandedPlaylist = currentPlaylist;
            String unexpandedPlaylistId = null;
            if (unexpandedPlaylist != null) {
                unexpandedPlaylistId = unexpandedPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }
            // Each array comes from a string-array resource id in the intent; an absent id
            // defaults to 0.
            int filesResId = intent.getIntExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypeResId = intent.getIntExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILENAME");
            // A null file name passes the empty test, so saving then depends only on the flag, and
            // savePlaylist rejects the null name with ERROR_SAVING.
            boolean saveExpandedPlaylist = (!"".equals(fileName) && intent.getBooleanExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist expandedPlaylist = null;
            if (!cancelled) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.Expander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypeResId);
                    // The expander is seeded with the current playlist's arrays before the
                    // resource arrays are passed to addTracks.
                    expander.files = unexpandedPlaylist.files;
                    expander.descriptions = unexpandedPlaylist.descriptions;
                    expander.titles = unexpandedPlaylist.titles;
                    expander.trackTypes = unexpandedPlaylist.trackTypes;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).create();
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }
            // A CANCEL during addTracks or create is seen only here, after they return, and the
            // expanded playlist is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion; currentPlaylist
                // is replaced by the expanded one just after.
                AudioService.onPlaylistExpanded(unexpandedPlaylist);
                Intent i = new Intent();
                i.setAction("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                i.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expandedPlaylist;
                i.putExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(i);
                // Saving runs inline on the same worker thread, so the stored status moves from
                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if (saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            }
        } else if ("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is stored here and again inside savePlaylist once its arguments pass the
            // check.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.FILENAME"));
        } else if ("com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so it can flag work
        // the worker thread is doing now; the CANCEL intent itself still goes to onHandleIntent,
        // which ignores it.
        if (intent != null && "com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.Store.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy flagging any store or expander
            // still in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Robolectric tests drive the playlist manager service through its start intents and check three
 * results: the local broadcasts it sends, the status it stores in shared preferences, and its
 * static current playlist. setUp clears the broadcast manager singleton and the current playlist,
 * then registers a receiver that records every broadcast in order and creates the service. run
 * delivers each intent and drains the service's worker looper, then the main looper, so the job's
 * effects are visible when it returns. Each test sets a playlist, runs one or more intents, then
 * compares broadcast action suffixes and status.
 */
package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names append "action." or "broadcast." to this prefix, and the
     * preference file name is this prefix without its trailing dot.
     */
    private static final String PREFIX = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.Audio556381.PlaylistManager.";
    /**
     * Extra keys are built from this prefix plus an upper-case name such as FILENAME, STATUS or
     * PLAYLIST_ID; it differs from PREFIX.
     */
    private static final String EXTRA = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends each broadcast in delivery order; tests clear it to ignore broadcasts
     * from setup steps.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<Audio556381_PlaylistManager> controller;
    /**
     * Incremented on each run so every startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Nulling the cached singleton gives each test a new LocalBroadcastManager, so receivers
        // registered by earlier tests get nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The current playlist is static and outlives a test, so it is reset before each one.
        Audio556381_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create only runs onCreate; intents reach the service later through run.
        controller = Robolectric.buildService(Audio556381_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Hands the intent to the service as Android does, then waits for its worker and broadcasts. */
    private void run(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // The service does its work on its own looper, kept in mServiceLooper. Idling that looper
        // runs the queued job, and then idling the main looper delivers the local broadcasts the
        // job sent. Reversing the two idles would leave those broadcasts undelivered when the
        // asserts run.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent intent(String action, String fileName) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the shared prefix, so "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }

    private PlaylistStatus status() {
        return Audio556381_PlaylistManager.readStatus(app);
    }

    private static Playlist onePlaylist() {
        // One track with id "id-1" and name "Mix"; the four arrays run in parallel, one entry per
        // track, for files, titles, descriptions and track types.
        return new Playlist.Expander("id-1", "Mix").addTracks(
            new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"local"}).create();
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Audio556381_PlaylistManager.setCurrentPlaylist(onePlaylist());
        run(intent("SAVE", "mix.dat"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcastActions());
        assertEquals("mix.dat", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        // A non-empty file in the app's private files directory shows the playlist was written.
        assertTrue(app.getFileStreamPath("mix.dat").length() > 0);
    }

    @Test
    public void loadReadsBackASavedPlaylist() {
        Audio556381_PlaylistManager.setCurrentPlaylist(onePlaylist());
        run(intent("SAVE", "mix.dat"));
        // Clearing the playlist and the broadcasts means the asserts below can only pass through
        // what the load itself produced.
        Audio556381_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();

        run(Audio556381_PlaylistManager.createLoadIntent(app, "mix.dat"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcastActions());
        assertEquals("id-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio556381_PlaylistManager.getCurrentPlaylist();
        // A successful load also hands the same playlist object to AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals("Mix", loaded.name);
        assertEquals(Arrays.asList("a.mp3"), loaded.files);
        assertEquals(Arrays.asList("A"), loaded.titles);
        assertEquals(Arrays.asList("first"), loaded.descriptions);
        assertEquals(Arrays.asList("local"), loaded.trackTypes);
    }

    @Test
    public void expandAppendsTheBundledTracksAndSaves() {
        Audio556381_PlaylistManager.setCurrentPlaylist(onePlaylist());
        // The four array resource ids supply the bundled tracks. SAVE_AFTER_EXPANDING makes the
        // same job save the result, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        run(intent("EXPAND", "mix.dat")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastActions());
        assertEquals("id-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio556381_PlaylistManager.getCurrentPlaylist();
        // The two bundled tracks are appended after the existing track, not put in front of it.
        assertEquals(Arrays.asList("a.mp3", "track_1.mp3", "track_2.mp3"), expanded.files);
        assertEquals(Arrays.asList("A", "Track 1", "Track 2"), expanded.titles);
        assertEquals("Second bundled track", expanded.descriptions.get(2));
        assertEquals("bundled", expanded.trackTypes.get(2));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("mix.dat").exists());
    }

    @Test
    public void cancelEndsLaterLoadAndExpandWithOneErrorEach() {
        Audio556381_PlaylistManager.setCurrentPlaylist(onePlaylist());
        run(intent("SAVE", "mix.dat"));
        broadcasts.clear();
        // One CANCEL affects both later jobs. Each ends in its own ERROR broadcast, and the STATUS
        // extra names which job was cancelled.
        run(new Intent(PREFIX + "action.CANCEL"));

        run(Audio556381_PlaylistManager.createLoadIntent(app, "mix.dat"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        run(intent("EXPAND", null));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcastActions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusReadersTellWhatTheServiceStored() {
        // Writing the status directly shows the readers go only by the stored string. EXPANDING
        // counts as busy loading and busy saving; LOADING counts only as busy loading.
        storeStatus("EXPANDING");
        assertTrue(Audio556381_PlaylistManager.isExpanding(app));
        assertTrue(Audio556381_PlaylistManager.isBusyLoading(app));
        assertTrue(Audio556381_PlaylistManager.isBusySaving(app));

        storeStatus("LOADING");
        assertEquals(PlaylistStatus.LOADING, status());
        assertFalse(Audio556381_PlaylistManager.isExpanding(app));
        assertTrue(Audio556381_PlaylistManager.isBusyLoading(app));
        assertFalse(Audio556381_PlaylistManager.isBusySaving(app));
    }

    // Stores a status as the service does while a job runs
    private void storeStatus(String status) {
        // Mode 0 is a private file. commit writes synchronously, so the next status read sees the
        // value at once.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", status).commit();
    }

    @Test
    public void loadErrors() throws InterruptedException {
        // A file that does not exist gives NOT_FOUND, reported as PLAYLIST_NOT_LOADED with that
        // status extra.
        run(Audio556381_PlaylistManager.createLoadIntent(app, "missing.dat"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Audio556381_PlaylistManager.setCurrentPlaylist(onePlaylist());
        run(intent("SAVE", "mix.dat"));
        // The 20 ms sleep makes the saved file older than the 10 ms MAX_AGE_MILLISECS allowed, so
        // the load reports STALE.
        Thread.sleep(20);
        run(intent("LOAD", "mix.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status());

        // An empty file name fails as ERROR_LOADING with a plain ERROR broadcast, not
        // PLAYLIST_NOT_LOADED.
        run(intent("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcastActions());
    }

    @Test
    public void saveAndExpandErrors() {
        run(intent("EXPAND", null)); // no current playlist
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        Audio556381_PlaylistManager.setCurrentPlaylist(onePlaylist());
        run(new Intent(PREFIX + "action.SAVE")); // no file name
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        // Failed expand and failed save both end in plain ERROR broadcasts; only the stored status
        // tells them apart.
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcastActions());
    }
}

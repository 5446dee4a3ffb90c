/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer. The server returns a
 * 20000-byte song for paths ending in .mp3 and an HTML page for others, with status 404 when the
 * path contains "missing". Each test uses a started service and sends it action intents.
 * runStartedServices then runs every helper service that it or the helpers start, one at a time on
 * the test thread, so their effects and the service's broadcasts are in place before the
 * assertions. setUp clears LocalBroadcastManager's singleton and the service's cacheMaps and makes
 * AsyncTasks run inline, so tests share no receivers or maps.
 */
package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.action.";
    private static final String BROADCAST = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.AudioCache.broadcast.";
    private static final String EXTRA = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.";
    /**
     * setUp fills it with (byte) i, which wraps every 256 bytes: index 300 holds 44.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    private String songUri;

    @Before
    public void setUp() throws IOException {
        // LocalBroadcastManager keeps one instance per process. Clearing it drops the receivers
        // that earlier tests registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // With no registered maps, each test begins as a fresh process would.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Any AsyncTask runs on the calling thread, so a file delete finishes within the send that
        // starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Only the service's own broadcasts are recorded. The helpers' broadcasts use other
        // prefixes, so a test that needs one registers its own receiver.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which is read back into songUri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String requested = exchange.getRequestURI().getPath();
            // For example, "/music/page.html" gets the HTML body as text/html with 200, and
            // "/music/missing.mp3" gets the song body with 404.
            boolean song = requested.endsWith(".mp3");
            byte[] body = song ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
            // The body length becomes Content-Length, so the downloader's total equals
            // SONG.length. The PROGRESS_MAX assertion depends on that.
            exchange.sendResponseHeaders(requested.contains("missing") ? 404 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        songUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3";
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // START goes first, before any test sends its own actions.
        send(new Intent(ACTION + "START"));
    }

    /** Hands an intent to AudioCacheService, then each service that it starts to that service. */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    private void runStartedServices() {
        // This delivers the broadcasts and main-thread work that the command queued before the
        // helper queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop drains until no started service is left, including services started while an
        // earlier helper's broadcasts were handled.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotNull(app.getPackageManager().resolveService(next, 0)); // declared in the manifest
            Class<? extends Service> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // onStartCommand queues the intent on the IntentService's own looper. Idling
            // mServiceLooper then runs onHandleIntent to completion on this thread.
            ServiceController<? extends Service> helper = Robolectric.buildService(type, next).create().startCommand(0, 1);
            shadowOf((Looper) ReflectionHelpers.getField(helper.get(), "mServiceLooper")).idle();
            // The helper is destroyed only after its work has run, so its destroyed flag cannot
            // cut the work short. Idling the main looper then delivers its broadcasts to the
            // service.
            helper.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void boundClientReadsItemsAndStateChangesAreBroadcast() {
        // onBind returns a ServiceBinder that hands back the service itself. The calls below go
        // straight to its item methods.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        bound.setState(songUri, CacheItem.CacheState.QUEUED);
        // STATUS_CHANGE is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(songUri, change.getStringExtra(EXTRA + "FILE"));
        assertTrue(bound.contains(songUri));
        // A QUEUED item exists but is not cached until its flag is set.
        assertFalse(bound.isCached(songUri));
        assertEquals(CacheItem.CacheState.QUEUED, bound.getItem(songUri).state);
        bound.setFlag(songUri, true);
        assertTrue(bound.isCached(songUri));
        // An item that was never downloaded keeps CacheItem's default empty path.
        assertEquals("", bound.getPath(songUri));
    }

    @Test
    public void downloadCachesTheFileAutoplaysAndSavesTheMap() throws IOException {
        // Downloads are refused unless external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // cache.dat does not exist yet. As deleteAndLoadErrors shows, a failed load still makes
        // the file current, and the SAVED check for cache.dat relies on this.
        send(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"));
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0);
        // Registered after the service's receiver, so it sees what the service posted for PROGRESS
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> posted = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This receiver is registered after the service's, so it sees the notification
                // that the service posted for this PROGRESS.
                posted.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        send(download(songUri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        String path = received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(songUri, received("DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, received("DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The first download takes the URI's last segment as it is.
        assertEquals(new File(service.audioCacheMap.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(songUri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(songUri).state);
        // The service sent the PendingIntent's broadcast because AUTOPLAY was true.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("song.mp3", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SONG.length, posted.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("cache.dat", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Reading the file itself shows that the save reached storage.
        assertTrue(AudioCacheMap.readFrom(app, "cache.dat").isCached(songUri));

        send(download(songUri));
        // A second request for a cached key is answered from the map. No downloader starts, and
        // the foreground is left.
        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Another song of the same name does not overwrite the cached file
        send(download(songUri.replace("music", "other")));
        // "/other/song.mp3" has the same last segment, so createPath skips the taken "song.mp3"
        // and numbers the new file before its extension.
        assertEquals(new File(service.audioCacheMap.getDirectory(), "song-1.mp3").getPath(),
            received("DOWNLOADED").get(1).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteRemovesACachedFile() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send(download(songUri));
        String path = service.getPath(songUri);

        send(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", songUri));

        Intent deleted = received("DELETED").get(0);
        assertEquals(songUri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(songUri));

        // A delete that ends after the service is destroyed
        String other = songUri.replace("music", "other");
        send(download(other));
        String otherPath = service.getPath(other);
        List<Runnable> deletes = new ArrayList<>();
        // Capturing the delete task lets the service be destroyed before the file is removed.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", other)).startCommand(0, 1);
        controller.destroy();
        // The delete task runs only after the service is gone. The file is still removed, and
        // DELETED still arrives on the main looper.
        deletes.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(otherPath).exists());
        assertEquals(other, received("DELETED").get(1).getStringExtra(EXTRA + "FROM_URI"));
        // This gives tearDown a live controller to destroy.
        startService();
    }

    @Test
    public void savedCacheLoadsBackInANewServiceInstance() throws InterruptedException {
        service.setFlag(songUri, true);
        service.setState(songUri, CacheItem.CacheState.DOWNLOADED);
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"));
        assertEquals("cache.dat", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Nothing changed since that save
        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With no change since the last save, ONLY_IF_CHANGED writes nothing, so SAVED stays at
        // one.
        send(saveIfChanged);
        assertEquals(1, received("SAVED").size());
        // A change made while a save runs is still unsaved after that save
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat")).startCommand(0, 1);
        Thread.sleep(5);
        // The saver has been requested but has not yet run when this change is made.
        service.setState("changed-while-saving", CacheItem.CacheState.QUEUED);
        runStartedServices();
        send(saveIfChanged);
        // The third SAVED shows that the change made during the second save counted as unsaved.
        assertEquals(3, received("SAVED").size());

        controller.destroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null); // a new process
        startService();
        controller.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat")).startCommand(0, 1);
        // This key is set after the load was requested and before the loader runs. Both it and the
        // loaded items remain once the load ends.
        service.setFlag("set-while-loading", true);
        runStartedServices();

        assertEquals("cache.dat", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(songUri));
        assertTrue(service.isCached("set-while-loading"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(songUri).state);
    }

    @Test
    public void downloadEndingAfterASwitchIsWrittenToItsOwnFile() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.dat"));
        // The download is requested but its helper does not run until after the switch to
        // second.dat.
        controller.withIntent(download(songUri)).startCommand(0, 1);
        send(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "second.dat"));

        assertEquals(songUri, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheMap.readFrom(app, "first.dat");
        assertTrue(first.isCached(songUri));
        // The finished item went into first.dat and not into the map of the file now current.
        assertFalse(service.contains(songUri));
    }

    @Test
    public void downloadErrors() {
        // Nothing is queued, no foreground notification is posted, and no item is created.
        send(download(songUri)); // external storage is not mounted
        assertFalse(service.contains(songUri));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The page is served as text/html with 200. It still ends in ERROR and leaves no file at
        // the item's path.
        String page = songUri.replace("song.mp3", "page.html");
        send(download(page));
        assertEquals(1, received("ERROR").size());
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getPath(page)).exists());

        // The path becomes "/music/missing.mp3", which the server answers with 404.
        String missing = songUri.replace("song", "missing");
        send(download(missing));
        assertEquals(2, received("ERROR").size());
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
    }

    @Test
    public void deleteAndLoadErrors() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Deleting an unknown key broadcasts nothing and does not create an item.
        send(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", songUri)); // not in the cache
        assertTrue(received("DELETED").isEmpty());
        assertFalse(service.contains(songUri));

        send(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
        assertEquals(1, received("ERROR").size());
        assertTrue(received("LOADED").isEmpty());
        // The failed load still switches the service to "missing.dat" and registers a map for it.
        // Later changes go into that map.
        assertEquals("missing.dat", service.currentFile);
        assertNotNull(AudioCacheService.getMap("missing.dat"));
        service.setFlag(songUri, true);
        assertTrue(AudioCacheService.getMap("missing.dat").isCached(songUri));
    }
}

/*
 * Copies an HTTP resource into a file on a worker thread and reports each stage through local
 * broadcasts that echo the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. onHandleIntent
 * applies the overwrite rule and then calls download. download opens the connection, rejects
 * non-2xx codes and listed MIME types, and copies in 8 KiB chunks while sending throttled PROGRESS
 * broadcasts. onDestroy sets destroyed on the main thread, and the copy loop reads it, so
 * destroying the service stops a running copy. The outcome picks the last broadcast: DOWNLOADED
 * with the autoplay extras, CANCELLED, or ERROR with a message.
 */
package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH for AudioCacheService and broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.FileDownloader.broadcast.";

    private static final String EXTRA = "com.rallavio.lagu.dj.nofin.asia.remix.mantap.extra.";

    // The least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    // Set when the service is destroyed, so that a running download stops.
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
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
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        send(broadcast(intent, "DOWNLOADING"));
        try {
            // Unless OVERWRITE is set, an existing target ends in ERROR and is left as it is.
            // DOWNLOADING has already gone out by then, so a receiver sees DOWNLOADING and then
            // ERROR.
            if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
                throw new IOException(target.getName() + " exists");
            }
            // download returns false only for a destroyed service; HTTP, MIME and stream failures
            // arrive as IOException and take the ERROR branch instead.
            if (!download(intent, target)) {
                send(broadcast(intent, "CANCELLED"));
                return;
            }
        } catch (IOException e) {
            Intent error = broadcast(intent, "ERROR");
            // The message names the requested URI and the exception text, for example "HTTP 404"
            // or the rejected content type.
            error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file,
                intent.getStringExtra(EXTRA + "FROM_URI"), e.getMessage()));
            send(error);
            return;
        }
        Intent downloaded = broadcast(intent, "DOWNLOADED");
        // The autoplay extras go only on DOWNLOADED. When absent they arrive as false and null.
        downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        send(downloaded);
    }

    /**
     * Returns false when the service was destroyed before the copy ended; the partial file is
     * removed then, and when the copy fails.
     */
    private boolean download(Intent intent, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getResponseCode sends the request; any status outside 200 to 299, such as 404,
            // throws before the target file is opened.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared. "text/html; charset=utf-8" splits at ';' into
            // "text/html", and Locale.ROOT keeps the lower-casing independent of the device
            // language. A null content type or a missing list skips the check.
            if (type != null && unacceptable != null &&
                unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(type);
            }
            // This is -1 when the response has no length, and it is passed on unchanged in every
            // PROGRESS broadcast.
            long total = connection.getContentLengthLong();
            boolean copied = false;
            try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long bytes = 0L;
                // Starting at 0 makes the first chunk always broadcast. After a broadcast at time
                // t, the next one comes with the first chunk read at t+500 ms or later.
                long nextProgress = 0L;
                // The loop ends when read returns -1 at end of stream or when destroyed is seen
                // between chunks. A chunk already read is written before the flag is checked.
                for (int n = is.read(buffer); n >= 0 && !destroyed; n = is.read(buffer)) {
                    os.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
                // destroyed is read again here, so a destroy that lands after the last chunk still
                // counts as cancelled.
                copied = !destroyed;
            } finally {
                // This runs on both a cancelled copy and an exception thrown inside the copy, so a
                // partial file is never reported as downloaded.
                if (!copied) {
                    target.delete();
                }
            }
            return copied;
        } finally {
            // disconnect runs on every path, including the early HTTP and MIME throws.
            connection.disconnect();
        }
    }

    // Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the intent.
    private static Intent broadcast(Intent intent, String action) {
        Intent i = new Intent(BROADCAST + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // An extra missing from the request is copied as null.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            i.putExtra(EXTRA + extra, intent.getStringExtra(EXTRA + extra));
        }
        return i;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

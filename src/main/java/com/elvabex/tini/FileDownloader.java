/*
 * Requests arrive through startService. Cancels are recorded on the main thread in onStartCommand,
 * and onHandleIntent runs each download in turn on the single worker thread. cancelTimes,
 * currentUri, currentTimestamp and currentConnection are shared between those two threads: the
 * worker checks cancelTimes before, during and after the read, and a cancel can disconnect the
 * running transfer through takeConnection. A download ends with a DOWNLOADED, CANCELLED or ERROR
 * broadcast; DOWNLOADING comes first whenever the file must be fetched, and PROGRESS comes during
 * the read.
 */
package com.elvabex.tini;

import android.app.IntentService;
import android.content.Intent;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread. The bytes go to the
 * partial file first, which is moved to TO_PATH once complete. Every step is reported through
 * local broadcasts carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    /**
     * Its intent carries FROM_URI and optionally TIMESTAMP; it is also queued to onHandleIntent,
     * which skips it.
     */
    static final String ACTION_CANCEL = "com.elvabex.tini.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.elvabex.tini.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.elvabex.tini.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.elvabex.tini.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.elvabex.tini.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elvabex.tini.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.elvabex.tini.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.elvabex.tini.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.elvabex.tini.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elvabex.tini.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.elvabex.tini.extra.OVERWRITE";
    /**
     * Never read here, only copied from the request into every broadcast.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elvabex.tini.extra.AUDIO_CACHE_FILENAME";
    /**
     * On a request, when it was made; on a cancel, which requests it covers: every one for the
     * same URI stamped no later.
     */
    static final String EXTRA_TIMESTAMP = "com.elvabex.tini.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.elvabex.tini.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.elvabex.tini.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.elvabex.tini.extra.ERROR_MESSAGE";

    /**
     * Least time between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Time of the last cancel for each URI. A download whose TIMESTAMP is not later is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * volatile because the main thread reads it in onStartCommand while the worker sets and clears
     * it; null when no download is running.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    /**
     * Guarded by this object's monitor, unlike the two volatile fields; set only once the response
     * body stream is open.
     */
    private HttpURLConnection currentConnection;

    private LocalBroadcastManager broadcastManager;

    /**
     * Where a download to toPath is written until it is complete.
     */
    static String getPartialPath(String toPath) {
        // E.g. "/music/a.mp3" is written as "/music/a.mp3.part" until it is complete.
        return toPath + ".part";
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, as the worker runs one download at a time.
        // Closing the connection of the running download stops its read at once. Queued downloads
        // of the same URI are dropped when their turn comes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without TIMESTAMP covers every request made up to now; a later cancel
                // overwrites the earlier time for that URI. E.g. a cancel at 100 leaves a request
                // stamped 150 to download.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                // Both checks are needed: the running request may be for this URI but stamped
                // after the cancel.
                if (fromUri.equals(currentUri) && isCancelled(fromUri, currentTimestamp)) {
                    HttpURLConnection connection = takeConnection();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        // Every intent, cancels included, is still queued to the worker, which is why
        // onHandleIntent filters cancels out.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    /**
     * Hands the running download's connection to one caller only, so that it is disconnected once,
     * either by a cancel on the main thread or by the worker when the download ends.
     */
    private synchronized HttpURLConnection takeConnection() {
        HttpURLConnection connection = currentConnection;
        currentConnection = null;
        return connection;
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled; a request without TIMESTAMP reads as 0 in download, so
        // any recorded cancel for its URI covers it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // Checked before any disk or network work, so a request cancelled while queued sends only
        // CANCELLED.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }

        final File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // The file already there is kept and counts as downloaded.
            broadcastDownloaded(intent);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, intent);

        final File partialFile = new File(getPartialPath(toPath));
        HttpURLConnection connection = null;
        // Records whether currentConnection was published; before that only this thread knows the
        // connection, so finally disconnects it directly.
        boolean handedOver = false;
        // Set before connecting, so a cancel that arrives during connect still records its time,
        // which the read loop or the catch then sees.
        currentUri = fromUri;
        currentTimestamp = timestamp;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Anything but 200, 206 included, ends in ERROR with the code and message, e.g. "HTTP
            // 404 Not Found".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // The MIME type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            List<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptableTypes != null) {
                // Entries of the unacceptable list must be lowercase bare types such as
                // "text/html" to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable MIME type " + mimeType + " from " + fromUri);
                    return;
                }
            }

            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            // A failure to make the directory shows up as an IOException when the output stream
            // opens below, which the catch reports.
            partialFile.getParentFile().mkdirs();
            InputStream input = connection.getInputStream();
            // Only now may a cancel disconnect the connection from the main thread, stopping the
            // read at once: while the headers are read, another thread must leave it alone.
            synchronized (this) {
                currentConnection = connection;
            }
            handedOver = true;
            OutputStream output = new FileOutputStream(partialFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The check before each read stops the loop within one buffer after a cancel; a
                // disconnect ends the read with an exception or end of stream, and both paths
                // check cancelTimes again.
                while (!isCancelled(fromUri, timestamp) && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk is always reported; after
                    // that at most one PROGRESS goes out per 500 ms, and the last bytes may go
                    // unreported before DOWNLOADED.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                output.close();
                input.close();
            }

            // Checked again because the loop may have ended by a cancel or a disconnect, and
            // either way the partial file is discarded.
            if (isCancelled(fromUri, timestamp)) {
                partialFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            } else if (partialFile.renameTo(file)) {
                broadcastDownloaded(intent);
            } else {
                partialFile.delete();
                broadcastError(intent, "Unable to move " + partialFile + " to " + toPath);
            }
        } catch (IOException e) {
            // Any I/O failure, including a disconnect caused by a cancel, drops the partial file;
            // cancelTimes decides whether it is reported as CANCELLED or ERROR.
            partialFile.delete();
            if (isCancelled(fromUri, timestamp)) {
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                broadcastError(intent, e.toString());
            }
        } finally {
            // Cleared first, so a cancel from now on no longer tries to disconnect this transfer.
            currentUri = null;
            // A connection handed over is disconnected by whichever thread takes it first.
            if (connection != null && (!handedOver || takeConnection() != null)) {
                connection.disconnect();
            }
        }
    }

    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(createBroadcast(action, request));
    }

    /**
     * DOWNLOADED carries every extra of the request, AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void broadcastDownloaded(Intent request) {
        Intent intent = createBroadcast(BROADCAST_DOWNLOADED, request);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}

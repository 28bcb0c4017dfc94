/*
 * An IntentService that streams one HTTP GET at a time into a file. It reports each stage with a
 * local broadcast that carries a copy of the request's extras. CANCEL intents are recorded in
 * onStartCommand on the main thread. That lets isCancelled, running on the worker thread, see them
 * while an earlier request is still downloading, which is why the map is concurrent. A request
 * counts as cancelled when a CANCEL for its URI has a timestamp at or after its own. A failed or
 * cancelled download deletes the file it was writing.
 */
package com.lordenia.songs;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of an intent that cancels downloads of its FROM_URI; it is recorded in onStartCommand
     * and ignored in onHandleIntent.
     */
    private static final String CANCEL = "com.lordenia.songs.FileDownloader.action.CANCEL";

    /** The time of the last CANCEL per URI; it stops the requests made before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is noted at once, so it reaches a download that is queued or running.
        if (CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.lordenia.songs.extra.FROM_URI"),
                    intent.getLongExtra("com.lordenia.songs.extra.TIMESTAMP", 0));
        // Every intent, a CANCEL included, still goes onto the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.lordenia.songs.extra.FROM_URI"));
        // Example: a request stamped 1000 is stopped by a CANCEL stamped 1000 or 1500 but not by
        // one stamped 900, so an old cancel does not stop a newer request for the same URI. A
        // missing timestamp reads as 0 on both sides.
        return cancelTime != null &&
                cancelTime >= request.getLongExtra("com.lordenia.songs.extra.TIMESTAMP", 0);
    }

    private Intent result(Intent request, String event) {
        // The event becomes the end of the action, as in broadcast.DOWNLOADED. The default
        // category added next means a receiver's filter must list CATEGORY_DEFAULT to match.
        Intent intent = new Intent("com.lordenia.songs.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras tell a receiver which URI and path the broadcast is about.
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (CANCEL.equals(request.getAction()))
            return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // A request cancelled while still queued reports CANCELLED without touching the network or
        // the file.
        if (isCancelled(request)) {
            broadcastManager.sendBroadcast(result(request, "CANCELLED"));
            return;
        }
        broadcastManager.sendBroadcast(result(request, "DOWNLOADING"));

        File file = new File(request.getStringExtra("com.lordenia.songs.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra
                    ("com.lordenia.songs.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.lordenia.songs.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
                throw new IOException(code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". The UNACCEPTABLE_MIME_TYPES extra must be present whenever
            // the server names a type.
            if (type != null && request.getStringArrayListExtra
                    ("com.lordenia.songs.extra.UNACCEPTABLE_MIME_TYPES")
                    .contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable type " + type);

            // -1 when the server sends no length; it is passed through unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            boolean cancelled;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // The cancel check runs before each read, so a CANCEL stops the download between
                // buffers.
                while (!(cancelled = isCancelled(request)) && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // At most four updates a second; the notification they feed is rate-limited.
                    if (System.currentTimeMillis() - lastProgress >= 250) {
                        // lastProgress starts at 0, so the first buffer always sends a PROGRESS.
                        lastProgress = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(result(request, "PROGRESS")
                                .putExtra("com.lordenia.songs.extra.PROGRESS_BYTES", done)
                                .putExtra("com.lordenia.songs.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // The streams are closed before any result broadcast, so the file is fully written
                // by the time DOWNLOADED is sent.
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                broadcastManager.sendBroadcast(result(request, "CANCELLED"));
            } else
                broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
        } catch (IOException e) {
            // The file may be partly written or not yet created; delete covers both cases.
            file.delete();
            broadcastManager.sendBroadcast(result(request, "ERROR").putExtra
                    ("com.lordenia.songs.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}

/*
 * Runs one HTTP GET on a thread of its own and buffers the whole body in memory before passing it
 * to the listener. start() launches the thread that calls run(). cancel() sets a volatile flag,
 * and the read loop checks it between buffers. A refused fetch or an IOException sends onStatus
 * with a negative code and then onResult with null type and data. As a result, the listener
 * receives onResult for every outcome except a cancel.
 */
package com.lordenia.songs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's file off the main thread. The listener hears, on the fetching thread, onResult
 * with the bytes; a failed fetch reports onStatus with a message and a negative code, then
 * onResult with no data; a cancelled one only onStatus.
 */
public class Downloader implements Runnable {

    public interface DownloadListener {
        void onResult(DownloadResult result);

        void onStatus(String message, int code);
    }

    /** The fetch failed; the message is the error's. */
    public static final int STATUS_FAILED = -1;
    /** The fetch was cancelled; the message is the URL. */
    public static final int STATUS_CANCELLED = -2;
    /** The server refused; the message is its status line. */
    public static final int STATUS_HTTP_ERROR = -3;

    private final String url;
    private final DownloadListener listener;
    /**
     * Volatile, so the read loop on the fetching thread sees a cancel() made from another thread
     * without locking.
     */
    private volatile boolean cancelled;

    public Downloader(String url, DownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "Downloader").start();
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any 4xx or 5xx code counts as refused; a 404, for example, sends the message "404
            // Not Found" with STATUS_HTTP_ERROR.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                listener.onStatus(code + " " + connection.getResponseMessage(), STATUS_HTTP_ERROR);
                listener.onResult(new DownloadResult(url, null, null));
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The flag is checked before each read of up to 8 KB. After a cancel, no further read
            // starts, and the bytes buffered so far are dropped.
            while (!cancelled && (read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            if (cancelled)
                listener.onStatus(url, STATUS_CANCELLED);
            else
                listener.onResult(new DownloadResult(url, connection.getContentType(),
                        out.toByteArray()));
        } catch (IOException e) {
            // String.valueOf turns a null error message into the text "null", so onStatus never
            // receives a null message here.
            listener.onStatus(String.valueOf(e.getMessage()), STATUS_FAILED);
            listener.onResult(new DownloadResult(url, null, null));
        } finally {
            // connection stays null when opening it fails, for example on a malformed URL, which
            // is an IOException.
            if (connection != null)
                connection.disconnect();
        }
    }
}

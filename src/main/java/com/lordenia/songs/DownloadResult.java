/*
 * Holds the outcome of one fetch and cannot be changed; contentType and data are null when
 * Downloader reports a refused or failed fetch.
 */
package com.lordenia.songs;

/**
 * What Downloader fetched: the URL, the content type the server named and the bytes.
 */
public class DownloadResult {
    public final String url;
    public final String contentType;
    public final byte[] data;

    public DownloadResult(String url, String contentType, byte[] data) {
        this.url = url;
        this.contentType = contentType;
        this.data = data;
    }
}

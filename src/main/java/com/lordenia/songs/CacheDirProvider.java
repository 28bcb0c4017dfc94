/*
 * Stores the app's cache directory in a static field as soon as Android creates this provider, and
 * turns away all provider requests: query, getType and insert return null, and delete and update
 * return zero.
 */
package com.lordenia.songs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * Serves nothing. Android creates it, before any service of the app, so that AudioCacheMap, which
 * AudioCacheService builds before it has a Context, knows the app's cache directory.
 */
public class CacheDirProvider extends ContentProvider {

    /**
     * Null until onCreate runs; any reader in the same process must run after the provider is
     * created, which the test's setUp arranges.
     */
    static File cacheDir;

    @Override
    public boolean onCreate() {
        // getContext() is available inside onCreate, so the directory is known before any service
        // has its own Context.
        cacheDir = getContext().getCacheDir();
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

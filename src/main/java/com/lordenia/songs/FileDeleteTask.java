/*
 * Deletes each given path on a background thread, then reports on the main thread whether every
 * File.delete returned true.
 */
package com.lordenia.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then calls its callback once on the main thread: success when
 * every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // With &= the loop keeps deleting after a failure. A missing file counts as a failure
        // because delete returns false, and an empty list of paths gives true.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}

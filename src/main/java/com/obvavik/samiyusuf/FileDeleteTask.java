/*
 * Runs File.delete on a background thread through AsyncTask and hands the boolean back on the UI
 * thread; execute takes the path as its first argument.
 */
package com.obvavik.samiyusuf;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and tells the callback, on the UI thread, whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when nothing was removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}

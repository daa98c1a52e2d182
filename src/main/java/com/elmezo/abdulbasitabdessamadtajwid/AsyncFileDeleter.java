/*
 * Runs file deletion as an AsyncTask: doInBackground tries every path on a worker thread, and
 * onPostExecute passes the combined result to the callback on the main thread.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether all of them
 * are gone. A path that does not exist counts as deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // A failure does not stop the loop, so the remaining paths are still tried; with no paths
        // at all the result is true.
        for (String path : paths) {
            File file = new File(path);
            // delete fails for a non-empty directory or a file that cannot be removed, which makes
            // the whole result false.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onResult(success);
    }
}

package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread and reports the result on it.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    AsyncFileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the first path is used; File.delete returns false when the file is missing or could not
     * be removed.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    /**
     * AsyncTask runs this on the main thread.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFileDeleted(success);
    }
}

/*
 * Deletes the given paths on a background thread, then reports one result on the main thread: true
 * only if none of them still exists.
 */
package com.mivorio.dev295341.app366048;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether they are all gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            file.delete();
            // Success is judged by exists() after the attempt, not by delete()'s result, so a path
            // that was already missing counts as deleted.
            if (file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleted(success);
    }

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }
}

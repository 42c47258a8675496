/*
 * Pass the paths to execute(). A null listener simply drops the result.
 */
package com.rennelin.tembangkenanganmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the listener on the main
 * thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted. The loop keeps going after a failure, so one bad
            // path does not stop the rest, but the result becomes false.
            if (file.exists() && !file.delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onResult(success);
    }
}

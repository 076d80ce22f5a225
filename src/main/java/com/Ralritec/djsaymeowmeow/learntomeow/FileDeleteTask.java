/*
 * Runs file deletions on an AsyncTask worker and reports one combined result to a callback on the
 * main thread.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every one
 * of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // The &= keeps going after a failure, so every path is tried and one failure makes the
        // whole result false; with no paths at all the result stays true.
        for (String path : paths) {
            // False for a path that isn't there and for a folder that still holds files
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}

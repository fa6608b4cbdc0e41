/*
 * An AsyncTask that deletes a file on a worker thread and hands the boolean result to
 * FileDeleteCallback.onDeleted on the main thread.
 */
package nl.evdabex.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the outcome to the callback on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path given to execute is used. A file that is already gone makes delete
        // return false, which is reported as a failure.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}

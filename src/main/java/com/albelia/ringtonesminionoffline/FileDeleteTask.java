/*
 * Deletes one file off the main thread and hands File.delete's result to the callback from
 * onPostExecute.
 */
package com.albelia.ringtonesminionoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** Called on the main thread. */
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only params[0] is used; false means nothing was deleted.
        return new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}

package com.aldatia.nigeriansong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all of
 * them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (null != callback)
            callback.onResult(success);
    }
}

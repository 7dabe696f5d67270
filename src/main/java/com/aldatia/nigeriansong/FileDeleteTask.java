package com.aldatia.nigeriansong;

import android.os.AsyncTask;

/**
 * Deletes files off the main thread. (Skeleton: completed with the cache issue.)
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
        return false;
    }
}

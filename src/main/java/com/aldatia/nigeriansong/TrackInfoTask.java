package com.aldatia.nigeriansong;

import android.os.AsyncTask;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A cancellable lookup of a track's info. The lookup runs off the main thread and its observer is
 * answered on the main thread; once the task is cancelled, a read in progress ends and the
 * observer hears nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * The outcomes of a lookup.
     */
    interface Observer<R> {
        void onFailed();

        void onLoaded(R info);

        void onNotAvailable();

        void onRejected();
    }

    private final Observer<R> observer;
    /* The HTTP status of the server's answer, 0 for none. */
    private volatile int status;

    TrackInfoTask(Observer<R> observer) {
        this.observer = observer;
    }

    /**
     * Looks up the info of the source; an exception when it cannot be had.
     */
    abstract R load(P source) throws IOException;

    @Override
    protected final R doInBackground(P... sources) {
        try {
            return load(sources[0]);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R info) {
        if (null != info)
            observer.onLoaded(info);
        else if (HttpURLConnection.HTTP_NOT_FOUND == status)
            observer.onNotAvailable();
        else if (HttpURLConnection.HTTP_FORBIDDEN == status)
            observer.onRejected();
        else
            observer.onFailed();
    }

    /**
     * Opens an http or file URL for reading, keeping the server's status.
     */
    InputStream open(URL url) throws IOException {
        final URLConnection connection = url.openConnection();
        if (connection instanceof HttpURLConnection)
            status = ((HttpURLConnection) connection).getResponseCode();
        return new FilterInputStream(connection.getInputStream()) {
            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
                if (isCancelled())
                    throw new InterruptedIOException("track info lookup cancelled");
                return super.read(buffer, offset, count);
            }
        };
    }
}

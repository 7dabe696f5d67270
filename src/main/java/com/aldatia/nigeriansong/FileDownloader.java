/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras; downloadFile resolves
 * the target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a
 * DownloadProgressListener; a DOWNLOADED, ERROR or CANCELLED broadcast follows. Cancel requests
 * are matched in onStartCommand on the main thread against the volatile currentUri and timestamp.
 * A match sets isCancelled and the listener's cancelled flag, which onProgress returns to
 * HttpDownloader. Broadcasts carry the extras of the intent that triggered them.
 */
package com.aldatia.nigeriansong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * onStartCommand acts on this action at once, while onHandleIntent skips it when it comes off
     * the queue.
     */
    public static final String action_CANCEL = "com.aldatia.nigeriansong.FileDownloader.action.CANCEL";

    /**
     * Keys serve both requests and broadcasts; because the request extras are copied first, these
     * keys replace the request values of the same name, e.g. TO_PATH becomes the resolved absolute
     * path.
     */
    public static final String extra_FROM_URI = "com.aldatia.nigeriansong.extra.FROM_URI";
    public static final String extra_TO_PATH = "com.aldatia.nigeriansong.extra.TO_PATH";
    public static final String extra_ACCEPT_HEADER = "com.aldatia.nigeriansong.extra.ACCEPT_HEADER";
    public static final String extra_UNACCEPTABLE_MIME_TYPES = "com.aldatia.nigeriansong.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String extra_OVERWRITE = "com.aldatia.nigeriansong.extra.OVERWRITE";
    /**
     * Zero means no timestamp; a nonzero cancel timestamp older than the running download's is
     * ignored.
     */
    public static final String extra_TIMESTAMP = "com.aldatia.nigeriansong.extra.TIMESTAMP";
    public static final String extra_ERROR_MESSAGE = "com.aldatia.nigeriansong.extra.ERROR_MESSAGE";
    public static final String extra_PROGRESS_BYTES = "com.aldatia.nigeriansong.extra.PROGRESS_BYTES";
    public static final String extra_TOTAL_BYTES = "com.aldatia.nigeriansong.extra.TOTAL_BYTES";

    public static final String PKG_PREFIX = "com.aldatia.nigeriansong.";
    /**
     * Actions of the broadcasts sent through localBroadcastManager.
     */
    public static final String broadcast_PROGRESS = PKG_PREFIX + "FileDownloader.broadcast.PROGRESS";
    public static final String broadcast_DOWNLOADING = PKG_PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    public static final String broadcast_DOWNLOADED = PKG_PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    public static final String broadcast_ERROR = PKG_PREFIX + "FileDownloader.broadcast.ERROR";
    public static final String broadcast_CANCELLED = PKG_PREFIX + "FileDownloader.broadcast.CANCELLED";

    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag from the
     * main thread.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * These three are volatile because the main thread writes or reads them while the worker
     * thread runs a download.
     */
    private volatile boolean isCancelled;
    private volatile String currentUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the service and the active listener so onProgress reports the cancel to
        // HttpDownloader.
        isCancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent pendingIntent) {
        // A null result makes onHandleIntent skip the DOWNLOADED broadcast.
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI, e.g. a URI ending in /song.mp3
        // with target /music yields /music/song.mp3.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned untouched and counts as downloaded, with no DOWNLOADING
        // broadcast.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Not reference-counted, so one release frees the lock however often it was acquired.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the download goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // send a broadcast that we're starting the download
            final String f_Path = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(broadcast_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (pendingIntent != null) {
                intent.putExtras(pendingIntent.getExtras());
            }
            intent.putExtra(extra_FROM_URI, fromUri);
            intent.putExtra(extra_TO_PATH, f_Path);
            localBroadcastManager.sendBroadcast(intent);

            // now lets download the file...
            progressListener = new DownloadProgressListener(fromUri, new Intent(pendingIntent));
            // Returns only after HttpDownloader.download returns; an IOException becomes an ERROR
            // broadcast and a null result.
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), pendingIntent);
        } finally {
            // Checks isHeld because acquiring may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastError(final String fromUri, final String errorMessage, Intent pendingIntent) {
        Intent intent = new Intent();
        intent.setAction(broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (pendingIntent != null) {
            intent.putExtras(pendingIntent.getExtras());
        }
        intent.putExtra(extra_FROM_URI, fromUri);
        intent.putExtra(extra_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent pendingIntent) {
        Intent intent = new Intent();
        intent.setAction(broadcast_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (pendingIntent != null) {
            intent.putExtras(pendingIntent.getExtras());
        }
        intent.putExtra(extra_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is queued only to end this start.
        if (action_CANCEL.equals(intent.getAction()))
            return;
        // Kept in fields so onStartCommand can match later cancel requests against this download.
        currentUri = intent.getStringExtra(extra_FROM_URI);
        timestamp = intent.getLongExtra(extra_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(extra_TO_PATH);
        String acceptHeader = intent.getStringExtra(extra_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(extra_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(extra_OVERWRITE, true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File f = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer returns, so a cancel reports CANCELLED instead of DOWNLOADED
        // even when a file came back; after a cancel through onStartCommand, this is a second
        // CANCELLED broadcast, now with the request's extras.
        if (isCancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }
        if (f != null) {
            // send a broadcast
            final String f_Path = f.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcast_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(extra_FROM_URI, currentUri);
            broadcastIntent.putExtra(extra_TO_PATH, f_Path);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(action_CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.extra_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.extra_TIMESTAMP, 0);
                // Example: a cancel stamped 100 against a download stamped 150 is ignored; 150,
                // 200 or 0 passes.
                boolean goodTimestamp = timestamp == 0 || this.timestamp == 0 ? true : timestamp >= this.timestamp;
                // A null URI cancels whatever is current, an empty URI never matches, and any
                // other URI must equal currentUri.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && goodTimestamp)) {
                    isCancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    // Stopping the service runs onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, at least 2097152 bytes: a 100,000,000-byte total gives
            // 5,000,000; a 10,000,000-byte or zero total gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long readBytes) {
            // Stops broadcasting once cancelled, and the returned true tells HttpDownloader the
            // download was cancelled.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, readBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long l) {
            // Feeds both the chunk size and the TOTAL_BYTES extra of each progress broadcast.
            totalBytes = l;
        }
    }

    private void sendProgressBroadcast(String fromUri, long progress, long max, Intent pendingIntent) {
        Intent intent = new Intent();
        intent.setAction(broadcast_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (pendingIntent != null) {
            intent.putExtras(pendingIntent.getExtras());
        }
        intent.putExtra(extra_FROM_URI, fromUri);
        intent.putExtra(extra_PROGRESS_BYTES, progress);
        intent.putExtra(extra_TOTAL_BYTES, max);
        localBroadcastManager.sendBroadcast(intent);
    }
}

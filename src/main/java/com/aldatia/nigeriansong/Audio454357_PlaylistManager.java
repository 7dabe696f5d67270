/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in memory
 * and in SharedPreferences, so the static helpers can tell other components what is in progress.
 * The static currentPlaylist is set by successful loads and expansions and is read by expand and
 * save, so a load or setCurrentPlaylist call must come before either. Cancel requests are caught
 * in onStartCommand on the main thread, where they set flags that the worker checks after each
 * operation finishes.
 */
package com.aldatia.nigeriansong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454357_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PREFS_FILE_NAME = "com.aldatia.nigeriansong.Audio454357.PlaylistManager";

    public static final String EXTRA_FILENAME = "com.aldatia.nigeriansong.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.aldatia.nigeriansong.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.aldatia.nigeriansong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.aldatia.nigeriansong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldatia.nigeriansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldatia.nigeriansong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldatia.nigeriansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.aldatia.nigeriansong.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.aldatia.nigeriansong.PlaylistManager.extra.STATUS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible there. The same holds for storage and expander.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Storage storage;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status, read by the broadcast helpers for the EXTRA_STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string, so receivers can match all of
     * this service's broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return "com.aldatia.nigeriansong.Audio454357.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps back the enum name
     * that setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio454357_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public Audio454357_PlaylistManager() {
        super("Audio454357_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel must act here because the
     * worker thread is still busy with the running request and would only reach the cancel intent
     * after that request ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                // Cancel the running load or save, if there is one.
                storage.state = Playlist.Storage.State.CANCELLED;
            }

            if (expander != null) {
                // Cancel the asynchronous expand, if one is running.
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When a save is under way, its storage is left to run to completion. In all other cases,
        // only a storage or expander that is still PENDING or RUNNING is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.state == Playlist.Storage.State.PENDING || storage.state == Playlist.Storage.State.RUNNING)) {
                // Cancel the running load or save, unless a save is in progress
                storage.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistBuilder.State.PENDING || expander.state == Playlist.PlaylistBuilder.State.RUNNING)) {
            // Cancel the asynchronous expand, if one is running.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent, and createLoadIntent always
                // sets 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The expander check can pick up an expand cancelled earlier in this same
                    // service instance. Any of the three flags turns the result into
                    // CANCELLED_LOADING, even when a playlist was loaded.
                    boolean aborted = cancelled
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (aborted) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(filename, loadedPlaylist);
                        } else {
                            // The broadcast carries the status that loadPlaylist left behind:
                            // STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the storage
                            // failed without throwing.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.playlistId;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = !"".equals(expandedFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If a cancel has already arrived, no expansion is attempted, and
                    // doCancelExpansion reports the cancellation itself.
                    Playlist expandedPlaylist
                            = cancelled
                            ? doCancelExpansion(playlist)
                            : doExpandPlaylist(
                            playlist,
                            filesResId,
                            titlesResId,
                            descriptionsResId,
                            trackTypesResId);

                    // On success, the order is: status EXPANDED, then AudioService is notified,
                    // then the broadcast (which also replaces currentPlaylist), and last the
                    // optional save of the expanded playlist.
                    boolean aborted = expander != null && expander.isCancelled();
                    if (aborted) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else if (!cancelled) {
                        // A cancelled request was already reported by doCancelExpansion.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so both ids are omitted
                    // from the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING itself when no playlist is current or the
                // filename is missing.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a new playlist with the same id and filename, copies its title, description, subtitle
     * and image URL, then adds tracks from the four string-array resources. The builder is kept in
     * the expander field, so onStartCommand and onDestroy can cancel it while addTracks or build
     * is running. Returns null when the playlist or the resources are unavailable.
     */
    protected Playlist doExpandPlaylist(
            Playlist playlist,
            int filesResId,
            int titlesResId,
            int descriptionsResId,
            int trackTypesResId) {
        Playlist result;

        if (playlist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.filename);
                if (expander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.title = playlist.title;
                    expander.description = playlist.description;
                    expander.subtitle = playlist.subtitle;
                    expander.imageUrl = playlist.imageUrl;

                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else {
                    result = null;
                }
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Sets CANCELLED_EXPANDING and broadcasts the error here, then returns null. The caller's
     * !cancelled guard keeps that null from also being reported as ERROR_EXPANDING. The playlist
     * must be non-null, and the caller checks this.
     */
    protected Playlist doCancelExpansion(
            Playlist playlist
    ) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.playlistId);

        return null;
    }

    /**
     * The new storage is kept in the field, so a cancel can mark it CANCELLED while load runs.
     * Returns null on cancel, failure, staleness or a missing file, with the status set to explain
     * which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                boolean aborted
                        = storage.isCancelled()
                        || storage.state == Playlist.Storage.State.FAILED;

                if (!aborted) {
                    long age = now - storage.timestamp;
                    // Example: with maxAge 1000 and a timestamp 5000 ms before now, age is 5000 >
                    // 1000, so the result is STALE and null. A timestamp in the future gives a
                    // negative age, which is also stale. A maxAge of 0 accepts any age.
                    if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        // Return the loaded playlist
                        result = new Playlist(storage, this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a Playlist.Storage into an app-private file opened with
     * openFileOutput, which replaces any earlier file of that name. Reports SAVED or ERROR_SAVING
     * by broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because savePlaylist is also reached from the expand path, where the
        // status was EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.Storage(playlist);
        if (storage == null) {
            return;
        }

        DataOutputStream out = null;
        try {
            // Marked RUNNING before the file is opened, so the storage shows an active save
            // throughout the write.
            storage.state = Playlist.Storage.State.RUNNING;
            try {
                try {
                    out
                            = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, Context.MODE_PRIVATE)
                            )
                    );
                    storage.write(out);
                    storage.state = Playlist.Storage.State.FINISHED;
                } catch (IOException e) {
                    // Recording FAILED on the storage before rethrowing lets the outer catch turn
                    // the exception into the error broadcast.
                    storage.state = Playlist.Storage.State.FAILED;
                    throw e;
                }
            } finally {
                // flush runs before close, and the inner finally still closes the stream if flush
                // throws. An exception from either one reaches the outer catch, so ERROR_SAVING is
                // reported even though the storage is already FINISHED.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // The early return keeps the success path from falling through to the error report
            // below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus calls from other components see the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so it is already in place when any receiver
            // calls getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included, while the filename and playlist id are added only when
     * non-null. Receivers must therefore allow for either extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}

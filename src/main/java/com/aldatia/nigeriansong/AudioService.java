package com.aldatia.nigeriansong;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist in the background through a MediaPlayer. Screens start it with the action
 * intents, bind it for its state and follow its local broadcasts. A foreground notification shows
 * while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String EXTRA_PREFIX = "com.aldatia.nigeriansong.extra.";
    private static final String BROADCAST_PREFIX = "com.aldatia.nigeriansong.broadcast.";
    /**
     * Failed prepares of one request are tried again this many times before the ERROR broadcast.
     */
    private static final int MAX_RETRIES = 3;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the playlist manager's static calls; only used on the main thread.
     */
    private static AudioService instance;

    int retryCount;
    private Playlist playlist;
    private boolean playWhenReady;
    private PlayerState playerState = PlayerState.Stopped;
    MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    /**
     * The playlist id and track that a PLAY intent waits for, until onPlaylistLoaded hands it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist manager has loaded a playlist, on its worker thread. A service that waits for
     * a playlist of that id takes it and plays the track it was asked for.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (null != service && null != playlist && null != service.pendingPlaylistId
                        && service.pendingPlaylistId.equals(playlist.playlistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * The playlist manager has expanded a playlist: a service that waits for it takes it as it
     * would a loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * PLAY resumes the paused current track, plays the given one, or waits for the playlist it
     * names; START only brings the service up for binding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (null != intent) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (null != playlistId && (null == playlist || !playlistId.equals(playlist.playlistId))) {
                requestPlaylist(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            } else if (isPaused() && prepared && null != playlist && playlist.isCurrentIndex(index)
                    && AudioItem.isSameTrack(currentItem, playlist.getTrack(index))) {
                playWhenReady = true;
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            playWhenReady = false;
            if (isPlaying()) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            if (null != playlist) {
                final int index = getNextAction().equals(action)
                        ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
                // Without playback only the current track moves; the state is told again so
                // that the list shows it.
                if (isStopped())
                    setState(PlayerState.Stopped);
                else
                    play(index);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends the pending LOAD intent; onPlaylistLoaded plays the track once the playlist is there.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (null != loadIntent) {
            try {
                loadIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                // Reported below.
            }
        }
        pendingPlaylistId = null;
        fail(getString(R.string.error_no_playlist));
    }

    /**
     * Plays the track at the index; an index that is not valid, such as -1 from a fresh list,
     * plays the first track in play order.
     */
    private void play(int index) {
        if (null == playlist || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            index = playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getTrack(index);
        playWhenReady = true;
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        prepare();
    }

    /**
     * Prepares the current track in a new player: an embedded track from the assets, a track in
     * the audio cache from its file, anything else streamed from its URI.
     */
    private void prepare() {
        releasePlayer();
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        final String uri = currentItem.uri;
        streaming = false;
        try {
            final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (currentItem.isEmbedded()) {
                final AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (null != cache && cache.isCached(uri) && new File(cache.getPath(uri)).exists()) {
                player.setDataSource(cache.getPath(uri));
            } else {
                streaming = true;
                player.setDataSource(uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * The end of a track moves on by the repeat and shuffle modes, or stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        final int index = (null != playlist) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (-1 == index)
            stop();
        else
            play(index);
    }

    /**
     * Prepares the current track again until the retries are used up, then stops with an error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        if (retryCount < MAX_RETRIES) {
            ++retryCount;
            prepare();
        } else {
            fail(getString(R.string.unable_to_play_track, getNowPlayingText()));
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void stop() {
        playWhenReady = false;
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void fail(String message) {
        stop();
        broadcastManager.sendBroadcast(newBroadcast("ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        prepared = false;
        if (null != player) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the playlist's copy of the state, broadcasts it, and shows the notification while
     * playing and removes it when stopped.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (null != playlist)
            playlist.playerState = state;
        broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
        if (state == PlayerState.Playing) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText())
                    .setOngoing(true)
                    .setShowWhen(false);
            // A tap opens the screen that the playlist belongs to.
            if (null != playlist && null != playlist.componentName) {
                final Intent intent = new Intent().setClassName(this, playlist.componentName)
                        .putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            }
            startForeground(NOTIFICATION_ID, builder.build());
        } else if (state == PlayerState.Stopped) {
            stopForeground(true);
        }
    }

    private static Intent newBroadcast(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    String getPlayAction() {
        return "com.aldatia.nigeriansong.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.aldatia.nigeriansong.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.aldatia.nigeriansong.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.aldatia.nigeriansong.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.aldatia.nigeriansong.audio.action.NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a track that is still preparing starts once it is ready; a pause clears it.
     */
    void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    void seekTo(int position) {
        if (prepared)
            player.seekTo(position);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean hasCurrentTrack() {
        return null != currentItem;
    }

    /**
     * The current track's title, else its URI; the no-track text without a current track.
     */
    String getNowPlayingText() {
        if (null == currentItem)
            return getString(R.string.no_track);
        return (null != currentItem.title && currentItem.title.length() > 0)
                ? currentItem.title : currentItem.uri;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (null != playlist)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (null != playlist) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}

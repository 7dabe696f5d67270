package com.aldatia.nigeriansong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist in the background. (Skeleton: playback comes with the playback issue.)
 */
public class AudioService extends Service {

    public enum PlayerState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    int retryCount;
    private Playlist playlist;
    private boolean playWhenReady;
    private PlayerState playerState = PlayerState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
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

    void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    void seekTo(int position) {
    }

    AudioItem getCurrentItem() {
        return null;
    }

    boolean hasCurrentTrack() {
        return false;
    }

    String getNowPlayingText() {
        return getString(R.string.no_track);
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
        return false;
    }

    int getDuration() {
        return -1;
    }

    int getCurrentPosition() {
        return -1;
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

/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, while playback itself runs in a bound AudioService and per-track download state
 * lives in a bound AudioCacheService. The playlist is either built in onCreate from four parallel
 * string-array resources or, when it is expandable, loaded or expanded by
 * Audio454357_PlaylistManager. Those results come back as local broadcasts to
 * PlaylistManagerReceiver and are pushed to the service through syncServicePlaylist. onStart binds
 * both services and registers four local receivers and onStop undoes that, so service state
 * reaches the screen only between those calls, through AudioServiceReceiver and progressRunnable.
 * Shuffle and repeat modes are kept in SharedPreferences and mirrored onto the local and service
 * playlists, and track context menu actions drive the track info dialogs, the permission chain for
 * setting tones, sharing and cache operations.
 */
package com.aldatia.nigeriansong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldatia.nigeriansong.Playlist.RepeatMode;
import com.aldatia.nigeriansong.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and PlaylistAdapter calls
 * onTrackClick and onCreateTrackContextMenu on it, so row taps and long presses end in playTrack
 * and onContextItemSelected here.
 */
public class Audio454357
        extends AndromoActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.OnTrackContextMenuListener,
        PlaylistAdapter.OnTrackClickListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here and passes it the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * {@code true} if the playlist is expandable, or {@code false} if it is not.
     */
    private boolean playlistExpandable;
    /**
     * {@code true} while the instance is being retained across a configuration
     * change.
     */
    private boolean retainingInstance;
    /**
     * The refresh action menu item.
     */
    private MenuItem refreshItem;
    /**
     * Set to true when the refresh animation was requested before the refresh
     * menu item was available.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh action menu is enabled for this app.
     */
    private boolean needRefreshAction;
    /**
     * {@code true} if the track info popup is being displayed.
     */
    boolean showingTrackInfo;
    /**
     * Track info title shown in the track info dialog.
     */
    String trackInfoTitle;
    /**
     * Track info album name shown in the track info dialog.
     */
    String trackInfoAlbum;
    /**
     * Track info artist shown in the track info dialog.
     */
    String trackInfoArtist;
    /**
     * Track info year shown in the track info dialog.
     */
    String trackInfoYear;
    /**
     * Shoutcast info shown in the track info dialog.
     */
    String trackInfoShoutcast;
    /**
     * Track description shown in the track info dialog.
     */
    String trackInfoDescription;
    /**
     * Vertical scroll position of the track info dialog.
     */
    int trackInfoScrollY;
    /**
     * Track item for which currently getting metadata.
     */
    AudioItem pendingItem;
    /**
     * Current track info task.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved with the instance state; shoutcast info is only requested for a
     * different value.
     */
    volatile String lastBadHtml;

    /* The playlist backed by the adapter. */
    private Playlist playlist;
    /* Receiver registered with this activity to get playlist manager broadcasts */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /* The receiver for getting the receive result from the ringtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /* The text view showing the track title. */
    private TextView titleView;
    /* Pending cache operation; cleared when the cache service disconnects. */
    private CacheOperations pendingCacheSync;
    /* Background task that syncs the cache state with the playlist. */
    private SyncCacheTask loadTask;
    /* The text for the title view. */
    private String trackTitle;
    /* The receiver for getting the playback state from the service. */
    private AudioServiceReceiver audioServiceReceiver;
    /* The receiver for the cache service's changes. */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /* The seekbar indicating the play position. */
    private SeekBar seekBar;
    /* The text view indicating the current position. */
    private TextView currentTimeView;
    /* The text view indicating the total length. */
    private TextView totalTimeView;
    /* The play button. */
    private ImageButton playButton;
    /* The pause button. */
    private ImageButton pauseButton;
    /* The bound playback service. */
    private AudioService audioService;
    /* The bound cache service. */
    private AudioCacheService audioCacheService;
    /* Indicates whether the cache service is bound. */
    private boolean cacheBound;
    /* Local broadcast manager for the service receivers. */
    private LocalBroadcastManager broadcastManager;
    /* The content view of the track info dialog. */
    private View trackInfoView;
    /* Background color of the music controls. */
    private int controlsBackgroundColor;
    /* Label id of the app, used in share text. */
    int labelId = -1;
    /* Request code of the pending ringtone action. */
    private int pendingRequestCode = -1;
    /* Track index of the pending ringtone action. */
    private int pendingTrackIndex = -1;
    /* Preference that controls what type of stream to play from. */
    private StreamType streamType = StreamType.STREAM;
    /* Reused toast */
    private Toast toast = null;
    /* The accented color for views with that option */
    private int accentColor = -536870913;
    /* The tint color for views with that option */
    private int tintColor = -536870913;
    /* Indicates whether the background service is currently bound. */
    private boolean serviceBound = false;
    /* Indicates whether we've requested to bind to the service. */
    private boolean bindRequested = false;
    /*
     * Set to true if the track context menu in this activity should show the
     * ringtone item, or false if it should not.
     */
    private boolean ringtoneEnabled = true;
    /*
     * Set to true if the track context menu in this activity should show the
     * notification item, or false if it should not.
     */
    private boolean notificationEnabled = true;
    /*
     * Set to true if the track context menu in this activity should show the
     * alarm item, or false if it should not.
     */
    private boolean alarmEnabled = true;
    /*
     * Set to true if the track context menu in this activity should show the
     * share item, or false if it should not.
     */
    private boolean shareEnabled = true;
    /*
     * Set to true if the app bar menu in this activity should show the share
     * item, or false if it should not.
     */
    private boolean shareActionEnabled = true;
    /* Blink state of the current time view while paused. */
    private boolean titleVisible = false;
    /**
     * Looked up in onCreate and used by playTrack, onClick, the receivers and the service
     * connections, which call getAdapter() on it without a null check, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by savePlaybackState, which stores the first fully visible row, and
     * refreshPlaylistView, which scrolls back to that stored row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Created with the activity, so it posts to the looper of the thread that built it; the
     * metadata loader callbacks post their dialog and toast work through it so that work runs
     * there, whichever thread calls back.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the default display in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; whichever of
     * refreshPlaylistView or the playback connection first sees both a playlist and a service
     * consumes it and resets it to -1, so it triggers at most one start.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, refreshPlaylistView and the playback connection start track 0 once a playlist and
     * a service are both present, unless an auto-play index takes precedence; onCreate sets it to
     * false.
     */
    private boolean restorePending;

    /**
     * Builds the share text for one track: the title, then whichever of album, album artist and
     * artist are non-empty in parentheses, then the URI when the item allows sharing it; without a
     * title only the URI is used. For title "Song", album "Hits", no album artist and artist "Ann"
     * the inner text is "Song (Hits, Ann)". The result is always passed through the
     * R.string.listening_to format, also when the inner text is empty.
     */
    private String getNowPlayingText(final AudioItem item) {
        // Stays empty for a null item or for an item with neither a title nor a URI.
        String nowPlayingText = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                nowPlayingText = title;
                // Include album, album artist, and artist
                final String album = item.album;
                final String albumArtist = item.albumArtist;
                final String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // Parentheses are added only when at least one credit is present, so a bare title
                // gets no empty "()".
                if (hasAlbum || hasAlbumArtist || hasArtist) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasAlbumArtist) {
                            nowPlayingText += ", " + albumArtist;
                        }
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                    } else if (hasAlbumArtist) {
                        nowPlayingText += albumArtist;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                    }
                    nowPlayingText += ")";
                }
                // Append the URI for items that share it
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                // No title, use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets one tone after making sure external storage may be written: request code 1 means
     * ringtone, 2 notification sound, 3 alarm sound. The code and track index go into
     * pendingRequestCode and pendingTrackIndex first, because the permission answer arrives later
     * in onRequestPermissionsResult carrying only the code. With the permission already held the
     * tone is set at once and the pending pair cleared; otherwise the request is made, after a
     * rationale dialog when the system asks for one.
     */
    private void checkPermissionAndSetTone(int requestCode, int pageIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = pageIndex;
        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why we need permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode rather than the
                                        // method argument, since the click arrives later;
                                        // onRequestPermissionsResult maps that code to a tone type
                                        // and reads pendingTrackIndex.
                                        ActivityCompat.requestPermissions(
                                                Audio454357.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    // Cancel, or any other button value, abandons the request and
                                    // resets both pending fields to -1 so a later settings return
                                    // does not act on them.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing by back or an outside touch abandons the request the
                                // same way as the Cancel button.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, so the request goes out straight away with the caller's
                // code; the track index waits in the field set above.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already held, so the tone is set now; a code outside 1 to 3 does nothing
            // here but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(pageIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(pageIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(pageIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing is outstanding after a synchronous set, so the pending pair returns to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio454357_playlist.json", passing the caller's
     * maximum age in milliseconds as an extra. The answer arrives in PlaylistManagerReceiver:
     * PLAYLIST_LOADED installs the loaded list and PLAYLIST_NOT_LOADED calls expandPlaylist.
     * onCreate passes one day normally and 0 when a track info dialog was showing or pending;
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.aldatia.nigeriansong.Audio454357.PlaylistManager.action.LOAD",
                null,
                this,
                Audio454357_PlaylistManager.class);
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.FILENAME", "Audio454357_playlist.json");
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays inside the playlist manager service rather
     * than in this activity. A playlist built without setting tracks, carrying the fixed id, the
     * stored shuffle and repeat modes and this class's name, is registered as the manager's
     * current playlist; then the EXPAND action is started with the ids of the four track arrays
     * and a request to save afterwards. The refresh spinner starts here and is stopped by
     * PLAYLIST_EXPANDED or by an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.aldatia.nigeriansong.Audio454357.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio454357_PlaylistManager.class);
        final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        // Same id string that onCreate gives the resource-built playlist.
        playlistBuilder.playlistId = "Audio454357/playlist_880970_686881_454357";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.componentName = getClass().getName();
        // Registered with the manager before its service is started with the EXPAND intent.
        Audio454357_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454357_track_files);
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454357_track_titles);
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454357_track_descriptions);
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454357_track_types);
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.FILENAME", "Audio454357_playlist.json");
        // Saving is requested here, and the PLAYLIST_EXPANDED branch of the receiver, unlike
        // PLAYLIST_LOADED, calls no savePlaylist.
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only sets startProgressPending and
        // onCreateOptionsMenu starts the spinner later.
        startRefreshAnimation();
    }

    /**
     * Shows the track info dialog for a live track whose Shoutcast lookup has ended, with info
     * either loaded data or ShoutcastInfo.empty(). It is called from the loader's callback or
     * directly from onPrepareDialog, so the dialog work is posted to the handler. The pending task
     * and item are cleared first, so cancelling the progress dialog after this point no longer
     * reaches the finished loader.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Reset pending task refs
        pendingTask = null;
        pendingItem = null;

        // Dismiss the progress dialog and show the info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference, so only the very object returned by
                    // ShoutcastInfo.empty() counts as no info; in that case and for null the
                    // Shoutcast text ends up empty and onPrepareDialog hides its section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Shoutcast info retrieved
                        final String endl = System.getProperty("line.separator");
                        // With a server title the dialog title becomes the track title, a blank
                        // line, then the server title; without one it is the track title alone.
                        if (info.getServerTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + info.getServerTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        // Five lines follow, one per line separator: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted from its own string resource.
                        sb.append(getString((info.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(endl);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(endl);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.append(endl);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        sb.append(endl);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        // Failed to get shoutcast info, nothing to show there
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Shoutcast tracks get no ID3 fields here, so artist, album and year are
                    // blanked and onPrepareDialog hides those sections; the description comes from
                    // the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =  item.description;
                    // A fresh dialog starts scrolled to the top instead of at an offset left from
                    // an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the views only while that flag is true.
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator icon and
     * the PLAYLIST_MODE preference, then shows the optional toast. When shuffling, the local
     * playlist is shuffled first and its order copied to the service when the sizes agree, so the
     * list on screen and the service use the same order.
     */
    private void setShuffleMode(final ShuffleMode mode, final String toastText) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        final Playlist servicePlaylist =
                (null != audioService) ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The local order is copied only when it exists and the service list is null,
                // empty or of the same length. Example: 12 shuffled local indices and 12 service
                // tracks copy; 12 indices against 15 service tracks make the service shuffle on
                // its own.
                boolean copiedShuffledList = (null != playlist &&
                        null != playlist.shuffledIndices &&
                        (null == servicePlaylist.tracks ||
                                servicePlaylist.tracks.size() == 0 ||
                                playlist.shuffledIndices.size() ==
                                        servicePlaylist.tracks.size()));
                if (copiedShuffledList) {
                    // A new ArrayList, so a later reshuffle of one playlist leaves the other's
                    // order untouched.
                    servicePlaylist.shuffledIndices = new ArrayList<>(playlist.shuffledIndices);
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // getShuffleMode reads this preference first, so the stored value decides the mode the
        // menus, buttons and indicators see afterwards.
        final SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        // The options menu passes null, so mode changes made there show no toast; the shuffle
        // button passes text.
        if (null != toastText && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Draws the shuffle button for a mode: sequential shows the plain shuffle icon in the inactive
     * tintColor, shuffle keeps the current drawable and colours it with accentColor. The button is
     * looked up on each call, so a missing view just skips the update.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            final Resources res = getResources();
            int tint = tintColor;
            switch (mode) {
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(res.getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tint = accentColor;
                    break;
            }
            // The SRC_IN filter recolours the whole icon in the chosen colour, which is how the on
            // and off states are told apart.
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Draws the repeat button: OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one
     * icon in accentColor, ALL_TRACKS the repeat icon in accentColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        final ImageView repWrapper = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repWrapper) {
            final Resources res = getResources();
            int tint = tintColor;
            switch (mode) {
                case OFF:
                default:
                    repWrapper.setImageDrawable(res.getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repWrapper.setImageDrawable(res.getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                case ALL_TRACKS:
                    repWrapper.setImageDrawable(res.getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repWrapper.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
            }
            // The SRC_IN filter set last decides the colour the user sees, whatever filter a case
            // set before.
            repWrapper.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode through the service's setRepeatMode, on the local playlist field, on
     * the indicator and in the REPEAT_MODE preference, then shows the optional toast. The service
     * is told through its method rather than by writing its playlist field, unlike setShuffleMode.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastText) {
        if (null != audioService)
            audioService.setRepeatMode(mode);
        if (null != playlist)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // getRepeatMode reads this first, which makes the preference the source of the
                // mode for menus and indicators.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the button value it
     * receives; back or outside-touch dismissal goes to the cancel listener instead, so callers
     * clear their pending state in both.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause when both exist. The flag is forced false unless the
     * service plays this activity's playlist, so playback of another playlist shows the play
     * button here. Buttons are looked up lazily and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; with lastBadHtml null every
     * non-null URI counts as new. onPrepareDialog uses it to decide whether a live track's
     * Shoutcast info is fetched or skipped.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return (null != html && !html.equals(lastBadHtml));
    }

    /**
     * The text is stored in trackTitle even when no title view is found, so it is saved as
     * "StatusText" and restored in onCreate.
     */
    private void setTrackTitleText(final String title) {
        // Update current label
        trackTitle = title;
        // Looked up again after playTrack or onStop set the field to null.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Reuses one Toast, so quick repeated messages such as shuffle toggles replace the text of one
     * toast instead of creating a new one each time; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            // Show toast if available
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Manual broadcast receiver for notifications from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            if (null != recyclerView && null != recyclerView.getAdapter())
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Asks the user, through the confirm dialog, to grant the system write-settings permission
     * needed before a tone can be set. The code and track index go into the pending fields first;
     * OK opens the system page for this package with request code 50, and onActivityResult for 50
     * resumes with checkPermissionAndSetTone if the grant was given. Cancel or dismissal clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int pageIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = pageIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Show settings page
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the settings page at this application's
                                // own entry.
                                intent.setData(Uri
                                        .parse("package:com.aldatia.nigeriansong"));
                                // 50 is the code onActivityResult matches to resume the pending
                                // tone request.
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hides the progress dialog (3) of a track info lookup.
     */
    void hideLoadingDialog() {
        removeDialog(3);
    }

    /**
     * New info for the track info dialog (2): its views show it from the top when onPrepareDialog
     * fills them.
     */
    void updateTrackInfoViews() {
        // Only the stored offset changes; the views pick it up the next time onPrepareDialog runs
        // for dialog 2.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the open track info dialog (2) anew from the trackInfo fields.
     */
    void refreshTrackInfoDisplay() {
        // showDialog on an already created dialog runs onPrepareDialog again, which refills every
        // section from the trackInfo fields; nothing happens unless the dialog's view is on screen
        // and showingTrackInfo is set.
        if (showingTrackInfo && null != trackInfoView && trackInfoView.isShown())
            showDialog(2);
    }

    /**
     * Same lazy lookup and caching as setCurrentTimeText; nothing is shown if the layout has no
     * R.id.time_total.
     */
    private void setTotalTimeText(final String title) {
        // Update total time label bar.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * Chooses the two control colours and applies them. An accent of -1 means derive it from the
     * toolbar theme's icon colour, otherwise the given colour is used; tintColor then becomes an
     * inactive variant of the accent when the theme exists, or the accent itself. Play, pause,
     * previous, next, the title and both time texts get the accent; shuffle and repeat get the
     * tint, which their indicator methods replace with the accent when the mode is on.
     */
    private void applyThemeColors(int accentColor) {
        // Apply theme colors
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils
                    .resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme attribute, accentColor keeps its previous value, which
            // on the first call is the field's initial value.
            if (toolbarTheme != 0)
                this.accentColor = ThemeUtils.getIconColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            this.accentColor = accentColor;
        }
        // Starts equal to the accent so it is still defined when no toolbar theme is found.
        this.tintColor = this.accentColor;
        final int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            this.tintColor = ThemeUtils.getInactiveIconColor(
                    ThemeUtils.getThemedContext(this, tbTheme), this.accentColor);
        }
        {
            final ImageView img = (ImageView) findViewById(R.id.play);
            if (null != img)
                img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        {
            final ImageView img = (ImageView) findViewById(R.id.pause);
            if (null != img)
                img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        {
            final TextView txt = (TextView) findViewById(R.id.track_title);
            if (null != txt)
                txt.setTextColor(this.accentColor);
        }
        {
            final TextView txt = (TextView) findViewById(R.id.time_current);
            if (null != txt)
                txt.setTextColor(this.accentColor);
        }
        {
            final ImageView img = (ImageView) findViewById(R.id.prev);
            if (null != img)
                img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        {
            final ImageView img = (ImageView) findViewById(R.id.next);
            if (null != img)
                img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        {
            // Inactive colour for the two mode indicators; updateShuffleIndicator and
            // updateRepeatIndicator decide afterwards whether a mode shows as on.
            final ImageView img = (ImageView) findViewById(R.id.indicator_shuffle);
            if (null != img)
                img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        {
            final ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
            if (null != img)
                img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        {
            final TextView txt = (TextView) findViewById(R.id.time_total);
            if (null != txt)
                txt.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index yields an
     * item, the track is not live, and, for ringtones, that the device can make calls; each failed
     * check shows its own toast. When all pass, SetRingtoneService is started with the item, the
     * playlist's audio folder and the tone type, and its outcome is broadcast to
     * SetRingtoneReceiver. Example: a notification sound on a device without telephony is allowed,
     * a ringtone is not.
     */
    private void setRingtoneOrSound(int index, int type) {
        // Set the selected sound to the ringtone or notification tone
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            // Use a background service in order to do it in the background.
            if (null != this.playlist) {
                AudioItem item = null;
                // An index of -1, left by a cleared pending request, fails this check and leads to
                // the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getTrack(index);
                if (null != item) {
                    // Live streams cannot be stored as a tone; the toast names the requested type
                    // through getSoundTypeName.
                    if (item.trackType.isLive()) {
                        // Stream is live, cannot set it
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need telephony; notification and alarm sounds pass this
                        // check on any device.
                        if (hasPhoneService() ||
                                type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.aldatia.nigeriansong.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.aldatia.nigeriansong.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("com.aldatia.nigeriansong.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Toast about not having external storage to set the sound
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily found and cached; the blink runnable and stopProgressUpdates act only once this field
     * is set.
     */
    private void setCurrentTimeText(final String title) {
        // Update current time label bar.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    /**
     * Starts playback of one track. The local playlist's current index is set first, then the item
     * is fetched from the adapter's playlist; with no item or no service reference nothing more
     * happens. Otherwise the service receives this playlist, a zeroed retry count and
     * setPlayWhenReady(false), and is started with its play action and the track index. If the
     * binding was dropped the service is bound again, otherwise the controls are refreshed at
     * once.
     */
    private void playTrack(int index) {
        if (null != playlist)
            playlist.setCurrentIndex(index);
        // Reads the track from the adapter's playlist rather than the field, so the adapter must
        // already hold a playlist, which refreshPlaylistView provides.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter && null != adapter.playlist)
            item = adapter.playlist.getTrack(index);
        // Start the service
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            final Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.aldatia.nigeriansong.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitleText to look the title view up again on its next call.
            titleView = null;
            // audioService keeps its reference after onStop or a disconnect, so this branch can
            // run while unbound; binding again lets onServiceConnected refresh the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Brings the cache service's item states in line with the playlist and
     * the player.
     */
    final class SyncCacheTask
            extends AsyncTask {

        /**
         * Must be set before execute, as the cache connection does, because doInBackground reads
         * every playlist and service through it.
         */
        Audio454357 activity;

        /**
         * Walks the playlist's tracks on a background thread and corrects the cache service's
         * records: pinned items whose file is gone are unpinned, downloaded items are pinned when
         * their file exists or reset to NONE when not. With a playback service present it also
         * re-queues queued downloads when not on Wi-Fi, sets stale PLAYING or STREAMING records to
         * STOPPED, and writes the live state of the track being played. It returns whether any
         * record changed, and stops early when cancelled.
         */
        @Override
        protected Object doInBackground(Object... params) {
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so onPostExecute leaves the list alone.
            boolean result = false;
            if (null != activity.playlist && null != activity.audioCacheService) {
                boolean saved = false;
                final String externalStorageState = Environment
                        .getExternalStorageState();
                // Read-only media still allows checking that a cached file exists, so both mounted
                // states count.
                boolean diskAvailable = (Environment.MEDIA_MOUNTED
                        .equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY
                                .equals(externalStorageState));
                boolean notOnWifi = ConnectivityChecker.isNotOnWifi();
                if (null != activity.audioService) {
                    // Only when the service plays this playlist is its current item used;
                    // otherwise AudioItem.empty() is compared instead and isCurrentService stays
                    // false for the later checks.
                    boolean isCurrentService =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem now = null;
                    if (isCurrentService)
                        now = activity.audioService.getCurrentItem();
                    else
                        now = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getTrack(i);
                        if (null != item) {
                            String path = item.uri;
                            // Check whether it is currently playing
                            boolean isPlaying = false;
                            // Both URIs are normalized and compared ignoring case, so two
                            // spellings of one address that normalize equally still mark the track
                            // as playing.
                            if (null != now
                                    && null != item.uri
                                    && null != now.uri) {
                                isPlaying =
                                        AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                                AudioItem.normalizeUri(now.uri));
                            }
                            // Only records the cache service reports as downloaded get the file
                            // checks below.
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(
                                                item.uri);
                                // A pinned record keeps its pin only if the disk is readable, a
                                // file name is recorded and the cached file exists; e.g. a pinned
                                // track whose file was removed from storage is unpinned and
                                // counted as a change.
                                if (cacheItem.pinned) {
                                    // Pinned item: unpin it when its file is gone
                                    boolean uncache = true;
                                    if (diskAvailable && null != activity.audioCacheService) {
                                        if (null != cacheItem.fileName &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    activity.audioCacheService.getCachedPath(
                                                            path));
                                            if (file.exists())
                                                uncache = false;
                                        }
                                    }
                                    if (uncache) {
                                        activity.audioCacheService.setPinned(path, false);
                                        saved = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Does the file exist still?
                                    boolean exists = false;
                                    if (diskAvailable && null != activity.audioCacheService) {
                                        if (null != cacheItem.fileName &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    activity.audioCacheService.getCachedPath(
                                                            path));
                                            if (file.exists())
                                                exists = true;
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setPinned(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.Status.NONE);
                                    }
                                    saved = true;
                                }
                                // Check for download queue or stale playing state
                                CacheItem.Status status = cacheItem.status;
                                // Off Wi-Fi, a queued track that is downloadable and not live is
                                // handed to enqueueDownload again.
                                if (notOnWifi &&
                                        status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    if (!isCurrentService || !isPlaying) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.Status.STOPPED);
                                        saved = true;
                                    }
                                }
                            }
                            // For the track being played the record follows the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; a stopped service
                            // leaves it unchanged. This runs whether or not the item was
                            // downloaded.
                            if (isCurrentService && isPlaying) {
                                // Update the cache status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.Status.PLAYING);
                                    }
                                    saved = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.Status.PAUSED);
                                    saved = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; queue and playing
                    // states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getTrack(i);
                        if (null != item) {
                            // Ensure files marked as downloaded are still in the cache
                            String path = item.uri;
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(
                                                item.uri);
                                if (cacheItem.pinned) {
                                    // Pinned item: unpin it when its file is gone
                                    boolean uncache = true;
                                    if (diskAvailable && null != activity.audioCacheService) {
                                        if (null != cacheItem.fileName &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    activity.audioCacheService.getCachedPath(
                                                            path));
                                            if (file.exists())
                                                uncache = false;
                                        }
                                    }
                                    if (uncache) {
                                        activity.audioCacheService.setPinned(path, false);
                                        saved = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Does the file exist still?
                                    boolean exists = false;
                                    if (diskAvailable &&
                                            null != activity.audioCacheService) {
                                        if (null != cacheItem.fileName &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    activity.audioCacheService.getCachedPath(
                                                            path));
                                            if (file.exists())
                                                exists = true;
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setPinned(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.Status.NONE);
                                    }
                                    saved = true;
                                }
                            }
                        }
                    }
                }
                // Returned to onPostExecute, which redraws the list only when a record changed.
                result = saved;
            }
            return result;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(final Object result) {
            // The cast matches doInBackground, which returns a Boolean on every path.
            final Boolean boolResult = (Boolean) result;
            // A cancelled task, such as one cancelled in onStop, leaves the list as it is.
            if (!isCancelled() && boolResult && null != activity.recyclerView) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Blinks the current time view while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each run flips the current time's visibility and the flag, so successive runs
            // alternate visible and invisible; startBlinking posts it through the timer, and
            // stopProgressUpdates removes it and makes the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /*
     * (non-Javadoc)
     *
     * @see com.aldatia.nigeriansong.PlaylistAdapter.OnTrackClickListener#onTrackClick(int)
     */
    @Override
    public void onTrackClick(int anchorPos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (anchorPos < 0)
            return;
        playTrack(anchorPos);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.aldatia.nigeriansong.PlaylistAdapter.OnTrackContextMenuListener#onCreateTrackContextMenu(android.view.ContextMenu, int)
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // Builds the long-press menu for one track: each entry's group id names the action and its
        // item id carries the track position, which onContextItemSelected reads back. The track
        // info entry, group 6, appears only when the track exists; ringtone, group 1, also needs a
        // device that can make calls, while notification 2, alarm 3 and share 4 depend only on
        // their enabled flags. An invalid position leaves the menu empty.
        if (null != playlist && playlist.isValidIndex(pos)) {
            final AudioItem item = playlist.getTrack(pos);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        pos,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.aldatia.nigeriansong.AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454357_activity_title);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.aldatia.nigeriansong.AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.aldatia.nigeriansong.AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /*
     * (non-Javadoc)
     * @see com.aldatia.nigeriansong.AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50, returned from the write-settings page, is handled here; every code still
        // reaches super below.
        switch (requestCode) {
            case 50:
                // User is returning from the system settings page, try to use
                // the setting again
                if (canWriteSettings()) {
                    // Both pending fields must still be set; checkPermissionAndSetTone may then
                    // ask for the storage permission before the tone is set.
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        // Try again now that we have permission
                        checkPermissionAndSetTone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // No permission!  Just clear the pending request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Dispatches the control buttons. Play, pause and stop go to the service as start intents
        // with its own action strings; previous and next go to the service only while it plays
        // this playlist, and otherwise just move the local current track. The shuffle and repeat
        // buttons step through their modes starting from the stored preference.
        if (null != v) {
            switch (v.getId()) {
                // Resumes at the local playlist's current index, or 0 without a playlist; unlike
                // playTrack this neither calls setPlayWhenReady nor rebinds, and does nothing
                // while no service reference exists.
                case R.id.play:
                    if (null != audioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.aldatia.nigeriansong.extra.TRACK_INDEX",
                                (null != playlist) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.aldatia.nigeriansong.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (null != audioService) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (null != audioService) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // isPlayingPlaylist already requires a service reference, so audioService is
                    // non-null inside this branch.
                    if (isPlayingPlaylist()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (null != playlist) {
                        // Just update the current track and update the list
                        playlist.previous();
                        // Only the highlighted row changes; nothing is played.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (null != playlist) {
                        // Just update the current track and update the list
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        // Same as previous: the current track moves and the list is redrawn
                        // without playback.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The stored preference decides the current mode, so the toggle follows
                    // getShuffleMode rather than the playlist field.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                    // each time.
                    switch (getRepeatMode()) {
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the track menu: the item id is the track position and the group id selects the
        // action, and an id of -1 goes straight to super. Groups 1 to 4 and 6 are the entries
        // added in onCreateTrackContextMenu; groups 11 to 19 are cache and playback actions. Any
        // known group that breaks out of the switch still returns true at the end, so a disabled
        // or failed action consumes the selection.
        int index = item.getItemId();
        if (-1 != index) {
            Intent intent = null;
            boolean cacheChanged = false;
            switch (item.getGroupId()) {
                // Only stores the item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the actual lookup.
                case 6:
                    if (null != playlist) {
                        final AudioItem selItem = playlist.getTrack(index);
                        if (null != selItem) {
                            // The progress dialog starts loading the track info
                            pendingItem = selItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone, notification and alarm follow the same chain: the system
                // write-settings grant first, then the storage permission inside
                // checkPermissionAndSetTone.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTone(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTone(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTone(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                // Shares the selected track as plain text through ACTION_SEND; without a playlist
                // or item only a toast is shown.
                case 4:
                    if (shareEnabled) {
                        if (null != playlist) {
                            final AudioItem selItem = playlist.getTrack(index);
                            if (null != selItem) {
                                // Same text as getNowPlayingText builds for the options menu's
                                // local fallback, e.g. the listening-to phrase around "Song (Hits,
                                // Ann)".
                                String title = getNowPlayingText(selItem);
                                // The fallback share text uses the app label looked up with
                                // labelId.
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to,
                                            AppLabel.getLabel(
                                                    this, labelId));

                                // Send play text intent
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // Start the activity.
                        if (null != intent) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Downloads a track and plays it when done. A PendingIntent to AudioService's play
                // action is built carrying the track index, player type 0, the playlist id, the
                // manager's action prefix, the title, and a second PendingIntent that starts a
                // load of the playlist file. It goes to the bound cache service's download call,
                // or inside a DOWNLOAD intent when the cache service is not bound. Live or
                // non-downloadable tracks fall through and just consume the selection.
                case 11: {
                    // Download and play when done
                    if (null != playlist) {
                        AudioItem selectedItem = playlist.getTrack(index);
                        if (null != selectedItem && selectedItem.isDownloadable()
                                && !selectedItem.trackType.isLive()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents apart
                            // from earlier ones, since Android hands back an existing
                            // PendingIntent when request code and intent match, extras aside.
                            final int requestCode = IdGenerator.nextId();
                            final Playlist currentPlaylist = playlist;
                            final String title = selectedItem.title;
                            final Intent playIntent = new Intent("com.aldatia.nigeriansong.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.aldatia.nigeriansong.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.aldatia.nigeriansong.extra.PLAYER_TYPE", 0);
                            if (null != currentPlaylist) {
                                playIntent.putExtra("com.aldatia.nigeriansong.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.aldatia.nigeriansong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio454357_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty()) {
                                playIntent.putExtra("com.aldatia.nigeriansong.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio454357_PlaylistManager.createLoadIntent(this,
                                    "Audio454357_playlist.json");
                            playIntent.putExtra("com.aldatia.nigeriansong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            final PendingIntent autoplayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            // PendingIntent.getService can return null; that case skips the
                            // download and shows the error toast below.
                            if (null != autoplayIntent) {
                                if (null != audioCacheService) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.aldatia.nigeriansong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.aldatia.nigeriansong.extra.AUTOPLAY", true);
                                    intent.putExtra("com.aldatia.nigeriansong.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                return true;
                            }
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                // Queues a download without auto-play, directly on the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false when it is not bound.
                case 12: {
                    // Download without auto-playing
                    if (null != playlist) {
                        AudioItem selectedItem = playlist.getTrack(index);
                        if (null != selectedItem && selectedItem.isDownloadable()
                                && !selectedItem.trackType.isLive()) {
                            if (null != audioCacheService) {
                                audioCacheService.enqueueDownload(selectedItem.uri);
                                return true;
                            }
                            intent = new Intent("com.aldatia.nigeriansong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.aldatia.nigeriansong.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Cancels a download only while the cache map records the track as QUEUED or
                // DOWNLOADING, by starting FileDownloader's CANCEL action with the URI, the
                // current time and the cache service's current file name; this needs a bound cache
                // service.
                case 13: {
                    // Cancel a queued or running download
                    if (null != playlist && null != audioCacheService) {
                        AudioItem selectedItem = playlist.getTrack(index);
                        if (null != selectedItem) {
                            final AudioCacheService service = audioCacheService;
                            final String uri = selectedItem.uri;
                            if (null != service.cacheMap && null != uri && uri.length() > 0) {
                                final CacheItem.Status status = service.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED
                                        || status == CacheItem.Status.DOWNLOADING) {
                                    intent = new Intent("com.aldatia.nigeriansong.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", uri);
                                    intent.putExtra("com.aldatia.nigeriansong.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.aldatia.nigeriansong.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFile);
                                    service.startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Both groups simply play the selected track through playTrack.
                case 14:
                case 15: {
                    playTrack(index);
                    return true;
                }
                // Pause, like stop below, applies only when the service plays this playlist and
                // the selected track is its current one.
                case 16: {
                    if (null != audioService && null != playlist
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (null != audioService && null != playlist
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                // Rewind: for the track the service currently plays, playback seeks to 0 and the
                // stored position is cleared; for any other track only the cache service's stored
                // position for its URI is reset to 0. Either way the list is redrawn when the
                // adapter exists.
                case 18: {
                    // Rewind the track
                    if (null != audioService && null != playlist) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService)
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                            cacheChanged = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Removes the track's cached file, through the bound cache service or through a
                // DELETE intent when it is not bound.
                case 19: {
                    // Delete from cache
                    if (null != playlist) {
                        AudioItem selectedItem = playlist.getTrack(index);
                        if (null != selectedItem) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCached(selectedItem.uri);
                                return true;
                            }
                            intent = new Intent("com.aldatia.nigeriansong.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Unknown groups are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: inflates the music controls, wires the buttons and the list,
        // restores track info and refresh state, then either asks the manager for the playlist or
        // builds it from resources. The theme colours come last because applyThemeColors looks up
        // the control views inflated here.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the appbar title
        setToolbarTitle(R.string.Audio454357_activity_title);
        // setInflatedId(NO_ID) keeps the root id of the inflated music_controls layout; a null
        // inflate result hides the stub.
        final ViewStub contentViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != contentViewStub) {
            contentViewStub.setLayoutResource(R.layout.music_controls);
            contentViewStub.setInflatedId(android.view.View.NO_ID);
            final View stubView = contentViewStub.inflate();
            if (null == stubView) {
                contentViewStub.setVisibility(View.GONE);
            }
        }
        // Set up buttons
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
            repeatButton.setOnClickListener(this);
        // Initialize the recycler view for the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once; the id is used for the share fallback text built from the app label.
        if (labelId == -1)
            labelId = AppLabel.getLabelId(this);
        boolean showTrackInfo = false;
        if (null != savedInstanceState) {
            // The dialog flag, the pending lookup item and the trackInfo texts come back under the
            // keys onSaveInstanceState writes; a pending item also counts as showing, which
            // changes the age limit of the load below.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // The key must match the one in onSaveInstanceState exactly as written.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = (showTrackInfo || null != pendingItem);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, before any service connection supplies a fresh
            // one.
            if (null != trackTitle)
                setTrackTitleText(trackTitle);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (null != intent) {
            // Defaults to -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        restorePending = false;
        // If the manager is not already loading or expanding, the playlist is obtained here: an
        // expandable playlist is loaded from its saved file, and a fixed one is built
        // synchronously from the resource arrays.
        if (!Audio454357_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;
                // A dialog restored from saved state makes the age limit 0; otherwise the longer
                // limit applies.
                loadPlaylist((!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L);  // 24 hrs
            } else {
                // Builds the fixed playlist from four parallel arrays, where index i of each array
                // describes track i.
                final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.playlistId = "Audio454357/playlist_880970_686881_454357";
                playlistBuilder.populationStatus = Playlist.Builder.PopulationStatus.EMPTY;

                final Resources res = getResources();
                final String[] files = res.getStringArray(R.array.Audio454357_track_files);
                final String[] titles = res.getStringArray(R.array.Audio454357_track_titles);
                final String[] descriptions = res.getStringArray(R.array.Audio454357_track_descriptions);
                final String[] types = res.getStringArray(R.array.Audio454357_track_types);

                playlistBuilder.tracks = null;
                playlistBuilder.populationStatus = Playlist.Builder.PopulationStatus.EMPTY;
                boolean cancelled = false;
                // All four arrays must exist and have equal lengths; e.g. 5 files with 4 titles
                // leave tracks null while the status still becomes COMPLETE.
                if (null != files &&
                        null != titles &&
                        null != descriptions &&
                        null != types &&
                        files.length == titles.length &&
                        files.length == descriptions.length &&
                        files.length == types.length) {
                    playlistBuilder.tracks = new ArrayList<>(files.length);
                    for (int i = 0, len = files.length; i < len; ++i) {
                        // Adding stops if the builder's status reads CANCELLED; the timestamp and
                        // COMPLETE status are then not set.
                        if (playlistBuilder.populationStatus == Playlist.Builder.PopulationStatus.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        final String uri = files[i];
                        // Enum valueOf throws IllegalArgumentException for a type name that
                        // matches no TrackType constant.
                        final AudioItem.TrackType trackType = AudioItem.TrackType
                                .valueOf(types[i]);
                        final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = uri;
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.trackType = trackType;
                        playlistBuilder.tracks.add(itemBuilder.build());
                    }
                }
                if (!cancelled) {
                    // The timestamp records when the list was built.
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.populationStatus = Playlist.Builder.PopulationStatus.COMPLETE;
                }
                playlistBuilder.source = Playlist.Source.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.componentName = this.getClass().getName();
                playlist = playlistBuilder.build();

                // Creates the adapter and, if the service is already connected, may start an
                // auto-play track.
                refreshPlaylistView();
            }
        } else {
            // Already in the process of loading the playlist
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio454357_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show an ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme; onToolbarSwatchReady
        // later calls it again with the swatch accent.
        applyThemeColors(-1);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs: 2 is the track info view with an OK button, 3 an
        // indeterminate progress dialog shown while track info loads. The info view is kept in
        // trackInfoView so onPrepareDialog, refreshTrackInfoDisplay and onSaveInstanceState can
        // reach its children.
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(builder.getContext().
                        getText(R.string.track_info_dialog_title));
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState no
                                // longer saves the dialog as open.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case 3:
                // Generate a progress dialog
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running loader and clears the
                        // pending refs; removeDialog then discards the dialog so the next
                        // showDialog(3) creates it anew.
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                // Returned directly, skipping the shared return at the end.
                return progDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the app bar menu: the share action becomes an always-visible icon when enabled
        // and is removed otherwise, and the refresh item is kept in refreshItem when a refresh
        // action is needed so the spinner can run on it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, for example by expandPlaylist during
            // onCreate, starts now.
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.aldatia.nigeriansong.AndromoActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again after the superclass's delayed-ad handling.
        super.onDelayedAdLoad();
        // Show an ad
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Cancels an unfinished info lookup and drops the service reference; unbinding and
        // receiver removal already happened in onStop.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the app bar menu; items not marked done fall through to super. Refresh saves the
        // list position and expands the playlist, the mode items set shuffle or repeat without a
        // toast, share builds its text from what is playing, and stop sends the service's stop
        // action.
        boolean done = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                final Toast toast =
                        Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG);
                toast.show();
                done = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                done = true;
                break;
            }
            // Shuffle items leave done false, so super also receives them after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items change nothing while no playlist exists.
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            // Prefers the service's now-playing text, ignoring the no-track placeholder, and
            // appends the current item's URI when shareable; without a current service track it
            // uses the local current track; if still empty it falls back to the app label.
            case R.id.share:
                // Share the currently playing track
                String title = "";
                if (null != audioService && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (null != nowPlayingText &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, nowPlayingText);
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2 && item2.hasShareableUri()) {
                        if (title.length() > 0)
                            title += " ";
                        title += item2.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 = playlist.getCurrentTrack();
                    title = getNowPlayingText(item2);
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppLabel.getLabel(
                            this, labelId));
                // Send play text intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                // Start the activity.
                startActivity(intent);
                done = true;
                break;
            case R.id.stop: {
                if (null != audioService) {
                    final Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                done = true;
                break;
            }
        }
        if (!done)
            done = super.onOptionsItemSelected(item);
        return done;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Saves the list position and player state each time the screen leaves the foreground.
        super.onPause();
        // Save the list position and playback state
        savePlaybackState();
        // Track whether the instance is being retained
        retainingInstance = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareDialog(int,
     * android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs each time they are shown. For 2, each of artist, album, year,
        // Shoutcast and description has a heading, a divider line and a text that are shown
        // together when its field is non-empty and hidden together when not; the title always
        // shows, with a placeholder when empty. For 3, the metadata lookup for pendingItem starts
        // here.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Skipped unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && null != trackInfoView) {
                    {
                        TextView txt = (TextView)
                                trackInfoView.findViewById(R.id.title_text);
                        if (null != txt) {
                            // Empty or null title text shows R.string.track_has_no_title instead.
                            txt.setText((null != trackInfoTitle && trackInfoTitle
                                            .length() > 0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }
                    }
                    View section = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView txt = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != section)
                            section.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != txt) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != section)
                            section.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != txt)
                            txt.setVisibility(View.GONE);
                    }
                    section = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != section)
                            section.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != txt) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != section)
                            section.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != txt)
                            txt.setVisibility(View.GONE);
                    }
                    section = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != section)
                            section.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != txt) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != section)
                            section.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != txt)
                            txt.setVisibility(View.GONE);
                    }
                    section = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != section)
                            section.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != txt) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != section)
                            section.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != txt)
                            txt.setVisibility(View.GONE);
                    }
                    section = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != section)
                            section.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != txt) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (null != scroller) {
                                // Posted rather than run directly, so the scroll to the stored
                                // offset, saved in onSaveInstanceState or 0 for a fresh dialog, is
                                // applied after this call returns.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != section)
                            section.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != txt)
                            txt.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the metadata lookup for pendingItem. A live track uses ShoutcastInfoLoader
            // unless its URI equals lastBadHtml, in which case the dialog opens without Shoutcast
            // data; a non-live track uses ID3InfoLoader on an asset when embedded, or
            // TrackInfoLoader on the URI otherwise. Each observer callback posts the dialog and
            // toast work to the handler and clears pendingTask and pendingItem.
            case 3: {
                // Load the track info
                final AudioItem selectedItem = pendingItem;
                if (null != selectedItem) {
                    if (selectedItem.trackType.isLive()) {
                        // It's live - shoutcast metadata
                        if (isNewTrackInfoHtml(selectedItem.uri)) {
                            // pendingItem stays set while the loader runs, so it is saved as
                            // "GettingTrackInfo" if the activity state is saved meanwhile.
                            pendingItem = selectedItem;
                            final ShoutcastInfoLoader.MetadataObserver observer =
                                    new ShoutcastInfoLoader.MetadataObserver() {
                                        @Override
                                        public void onFailed() {
                                            // Dialog and toast work is posted to the handler,
                                            // while the refs are cleared directly in the callback.
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                        Toast.makeText(Audio454357.this,
                                                                R.string.could_not_get_track_info,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            pendingTask = null;
                                            pendingItem = null;
                                        }

                                        @Override
                                        public void onLoaded(final ShoutcastInfo info) {
                                            if (null == selectedItem)
                                                return;
                                            showTrackInfo(selectedItem, info);
                                        }

                                        @Override
                                        public void onNotAvailable() {
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                        // Not-available also closes an info dialog that may
                                                        // be open.
                                                        removeDialog(2);
                                                        Toast.makeText(Audio454357.this,
                                                                R.string.this_content_is_not_available_yet,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            pendingTask = null;
                                            pendingItem = null;
                                        }

                                        @Override
                                        public void onRejected() {
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                        Toast.makeText(Audio454357.this,
                                                                R.string.parent_rejected_connection,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            pendingTask = null;
                                            pendingItem = null;
                                        }

                                    };
                            // Show metadata info
                            final ShoutcastInfoLoader infoLoader =
                                    new ShoutcastInfoLoader(observer);
                            // Stored so cancelling the progress dialog can cancel this loader.
                            pendingTask = infoLoader;
                            infoLoader.execute(new String[]{selectedItem.uri});
                        } else {
                            // The URI matches lastBadHtml, so no request is made and the dialog
                            // shows the item's own title and description.
                            showTrackInfo(selectedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Not live - ID3 metadata
                        pendingItem = selectedItem;
                        final ID3InfoLoader.MetadataObserver observer =
                                new ID3InfoLoader.MetadataObserver() {
                                    @Override
                                    public void onFailed() {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Audio454357.this,
                                                            R.string.could_not_get_track_info,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                        pendingTask = null;
                                        pendingItem = null;
                                    }

                                    @Override
                                    public void onLoaded(final TrackInfo info) {
                                        if (null == selectedItem)
                                            return;
                                        // Non-empty tags fill every dialog field from the tag
                                        // data; a null or empty result falls back to the playlist
                                        // item's title and description with the other sections
                                        // hidden.
                                        if (null != info && info != TrackInfo.empty()) {
                                            // Dismiss the progress dialog and show the info
                                            if (null != handler) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                        trackInfoTitle = info.getTitle();
                                                        trackInfoShoutcast = "";
                                                        trackInfoArtist = info.getArtist();
                                                        trackInfoAlbum = info.getAlbum();
                                                        trackInfoYear = info.getYear();
                                                        trackInfoDescription = info.getDescription();
                                                        trackInfoScrollY = 0;
                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }

                                                });
                                            }
                                        } else {
                                            // Was able to get metadata, but the tags were null/empty
                                            if (null != handler) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                        trackInfoTitle = selectedItem.title;
                                                        trackInfoShoutcast = "";
                                                        trackInfoArtist = "";
                                                        trackInfoAlbum = "";
                                                        trackInfoYear = "";
                                                        trackInfoDescription = selectedItem.description;
                                                        trackInfoScrollY = 0;
                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }

                                                });
                                            }
                                        }
                                        // Cleared right after posting, before the posted work
                                        // runs.
                                        pendingTask = null;
                                        pendingItem = null;
                                    }

                                    @Override
                                    public void onNotAvailable() {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    removeDialog(2);
                                                    Toast.makeText(Audio454357.this,
                                                            R.string.this_content_is_not_available_yet,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                        pendingTask = null;
                                        pendingItem = null;
                                    }

                                    @Override
                                    public void onRejected() {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Audio454357.this,
                                                            R.string.parent_rejected_connection,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                        pendingTask = null;
                                        pendingItem = null;
                                    }

                                };
                        // Show metadata info

                        if (selectedItem.isEmbedded()) {
                            // It's embedded content
                            final ID3InfoLoader infoLoader =
                                    new ID3InfoLoader(observer);
                            pendingTask = infoLoader;
                            try {
                                // Embedded tracks are asset paths, prefixed with the playlist's
                                // audio folder when it is set; e.g. folder "audio" and URI
                                // "track1.mp3" give "audio/track1.mp3".
                                String path = selectedItem.uri;
                                final String embeddedPath = playlist.audioFolder;
                                if (null != embeddedPath && !"".equals(embeddedPath)) {
                                    path = embeddedPath + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, handled by the catch below.
                                infoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // A failed open ends the lookup the way onFailed does: pending
                                // refs cleared, progress dialog removed and a toast shown.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio454357.this,
                                                    R.string.could_not_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }
                        } else {
                            // It's remote - ID3 metadata for http or file
                            final TrackInfoLoader infoLoader =
                                    new TrackInfoLoader(observer);
                            // Non-embedded tracks are read by TrackInfoLoader from the URI string.
                            pendingTask = infoLoader;
                            infoLoader.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio454357.this,
                                    R.string.could_not_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is about to show.
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenu) {
            final SubMenu menuSelections = shuffleMenu.getSubMenu();
            if (null != menuSelections) {
                final MenuItem mb = menuSelections.findItem(
                        (getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != mb)
                    mb.setChecked(true);
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenu) {
            final SubMenu menuSelections = repeatMenu.getSubMenu();
            if (null != menuSelections) {
                // OFF is checked by default, also for any mode the switch does not name.
                int menuResId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem mb = menuSelections.findItem(menuResId);
                if (null != mb)
                    mb.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage permission request made by checkPermissionAndSetTone: codes 1 to 3
        // set the matching tone type for pendingTrackIndex when the first result is granted, and a
        // denial sets nothing. Other codes go to super. Both pending fields are cleared afterwards
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                // An empty results array, which Android delivers when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        // Returning to a stopped screen with an expandable playlist refreshes the ad and re-syncs
        // the playlist according to the manager's stored status: EXPANDED runs a new expansion,
        // SAVED loads the file with the same age limit as onCreate, and other statuses do nothing.
        super.onRestart();
        // Refresh playlist on restart if needed
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio454357_PlaylistManager
                    .readStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == status) {
                loadPlaylist(86400000L);  // 24 hrs
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.FragmentActivity#onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Track whether the instance is being retained
        retainingInstance = true;
        // Sets the flag that onPause clears; the superclass supplies the retained object.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back: the pending lookup item, the last bad Shoutcast
        // URI, the dialog flag and texts, the spinner and refresh-action flags, the expandable
        // flag and the title text.
        super.onSaveInstanceState(outState);
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate's default of 0 applies.
        if (showingTrackInfo && null != trackInfoView) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (null != scroller) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start, so a preference changed elsewhere takes effect.
        streamType = PodcastPreferences.getStreamType(this);
        // Bind to the service
        if (!serviceBound && !bindRequested) {
            // Marked before binding so a second onStart does not bind again before
            // onServiceConnected sets serviceBound.
            bindRequested = true;
            final Intent intent = new Intent("com.aldatia.nigeriansong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldatia.nigeriansong.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.aldatia.nigeriansong.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Create the audio service receiver
        if (null == audioServiceReceiver) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls all four, so each start registers them once.
            final IntentFilter filter = new IntentFilter(
                    "com.aldatia.nigeriansong.broadcast.STATE_CHANGED");
            filter.addAction("com.aldatia.nigeriansong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldatia.nigeriansong.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldatia.nigeriansong.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldatia.nigeriansong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        // Create the cache service receiver
        if (null == cacheServiceReceiver) {
            final IntentFilter filter = new IntentFilter(
                    "com.aldatia.nigeriansong.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.aldatia.nigeriansong.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // Create the set ringtone service receiver
        if (null == setRingtoneReceiver) {
            final IntentFilter filter = new IntentFilter(
                    "com.aldatia.nigeriansong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldatia.nigeriansong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        // Create the playlist manager service receiver
        if (null == playlistManagerReceiver) {
            final IntentFilter filter = new IntentFilter(
                    "com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        // Update the button views for the service state.
        updatePlaybackControls();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services without stopping them, unregisters the four
        // receivers, and forgets the cached views and the spinner.
        super.onStop();
        // Save the playlist
        if (playlistExpandable && !Audio454357_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Stop syncing with cache service and internal storage
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Disconnect but keep the service running
        if (serviceBound) {
            // Only unbinds when connected; both flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinds the cache service on every stop, pairing with the bind in every onStart;
        // audioCacheService keeps its reference.
        unbindService(cacheConnection);
        cacheBound = false;
        if (null != cacheServiceReceiver) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Unregister the audio service receiver
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the set ringtone receiver
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister the playlist manager receiver
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forget the title view
        titleView = null;
        // Without the seek bar, the POSITION_CHANGED branch and progressRunnable skip their
        // updates until updatePlaybackControls finds it again.
        seekBar = null;
        stopRefreshAnimation();
    }

    /* (non-Javadoc)
     * @see com.aldatia.nigeriansong.AndromoActivity#onToolbarSwatchReady(int, int)
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // Match the toolbar color
        if (primary != -1) {
            // A primary colour of -1 leaves the controls' background unchanged.
            controlsBackgroundColor = primary;
            final LinearLayout controls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (null != controls)
                controls.setBackgroundColor(this.controlsBackgroundColor);
        }
        // The swatch's accent replaces the theme-derived one; -1 derives it from the toolbar theme
        // again.
        applyThemeColors(accent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.aldatia.nigeriansong.AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles broadcast responses received from the background set ringtone
     * service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the SetRingtoneService success and error actions.
            String action = intent.getAction();
            if ("com.aldatia.nigeriansong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.aldatia.nigeriansong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles broadcast responses received from the background audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the player's local broadcasts: state changes redraw the buttons, seek bar,
            // time and title, position changes move the seek bar, text changes replace the title,
            // and errors show their message there.
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) {
                // Ignore updates for other playlists
                return;
            }
            if ("com.aldatia.nigeriansong.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play/pause icon
                final String txt = intent
                        .getStringExtra("com.aldatia.nigeriansong.extra.STATE");
                // The state name must match a PlayerState constant; valueOf throws for any other
                // name and for a missing extra.
                switch (AudioService.PlayerState.valueOf(txt)) {
                    // Preparing resets the progress to 0:00 and shows the pause button even before
                    // sound starts.
                    case Preparing:
                        // Update the title, play button, and progress
                        if (null != audioService)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again since onStop may have cleared it; the title
                    // is blanked unless it already shows the no-track text.
                    case Stopped:
                        // Update the play button and progress indicators
                        if (null == seekBar)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        if (null != trackTitle && !trackTitle.
                                equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // updatePlaybackControls schedules progressRunnable; stopProgressUpdates ends
                    // any pause blinking and leaves the time visible.
                    case Playing:
                        // Update play button and progress
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    // Paused starts the blink; a later Preparing, Stopped or Playing state ends it
                    // through stopProgressUpdates.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Show a blinking pause indicator as a cue
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Refresh the UI
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else if ("com.aldatia.nigeriansong.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek position
                if (null != seekBar) {
                    // The position from the extra, 0 when missing, drives both the seek bar and
                    // the formatted time.
                    final int position = intent.getIntExtra(
                            "com.aldatia.nigeriansong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.aldatia.nigeriansong.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                // Update the track title text info.
                String txt = intent.getStringExtra("com.aldatia.nigeriansong.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder; a non-empty text arriving while
                // the service is stopped blanks the title unless it currently shows the
                // placeholder.
                if (null == txt || txt.length() == 0) {
                    txt = getString(R.string.no_track);
                } else if (null != audioService && audioService.getPlayerState() ==
                        AudioService.PlayerState.Stopped) {
                    if (null != trackTitle && !trackTitle.
                            equals(getString(R.string.no_track))) {
                        txt = "";
                    }
                }
                setTrackTitleText(txt);
            } else if ("com.aldatia.nigeriansong.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.aldatia.nigeriansong.broadcast.ERROR".equals(action)) {
                // Show the error
                final String txt = intent.getStringExtra("com.aldatia.nigeriansong.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it as it is.
                if (null != txt)
                    setTrackTitleText(txt);
            }
        }
    }

    /**
     * Handles broadcast responses received from the background playlist manager
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results. LOADED and EXPANDED install the manager's
            // current playlist with the stored repeat and shuffle modes, hand it to the service
            // through syncServicePlaylist and rebuild the list and indicators; LOADED also saves
            // it back and refreshes the controls. NOT_LOADED starts an expansion, and ERROR with
            // ERROR_EXPANDING stops the spinner.
            String action = intent.getAction();
            // playingSamePlaylist is computed before the field is replaced, comparing against the
            // old list; a service without any playlist counts as the same.
            if ("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is loaded from file and ready to play.
                boolean playingSamePlaylist = (null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from the preferences, so the loaded file's own modes are
                // overwritten with the stored ones.
                final RepeatMode rm = getRepeatMode();
                final ShuffleMode sm = getShuffleMode();
                final Playlist loadedPlaylist = Audio454357_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // Hands the new list to the service, keeping its current track where one can
                    // be found.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back under the same file name loadPlaylist reads.
                    savePlaylist();
                    // When the service had no playlist or the same one, it gets the new instance
                    // with a reset retry count.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackControls();
                    // Show a blinking pause indicator as a cue
                    if (null != audioService && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Do the expansion
                expandPlaylist();
            } else if ("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist is expanded and ready to play
                boolean playingSamePlaylist = (null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same installation as for LOADED, without saving again and without refreshing the
                // controls; the spinner stops afterwards whether or not a playlist was returned.
                final RepeatMode rm = getRepeatMode();
                final ShuffleMode sm = getShuffleMode();
                final Playlist expandedPlaylist = Audio454357_PlaylistManager.getCurrentPlaylist();
                if (null != expandedPlaylist) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stop the spinner
                stopRefreshAnimation();
            } else if ("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.aldatia.nigeriansong.Audio454357.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything, by stopping the spinner.
                final String statusStr = intent.getStringExtra(
                        "com.aldatia.nigeriansong.PlaylistManager.extra.STATUS");
                if (null != statusStr) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Expanding failed. Stop the progress indicator.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track when the playlist changed.
     */
    private void syncServicePlaylist(final Playlist newList) {
        // Compares the service's current playlist with the activity's playlist field, which both
        // callers set to newList first, over eleven stored properties. If they differ, newList is
        // handed over only when the service's list is the same playlist by isSamePlaylist, and the
        // service's current track is located in newList: an old index still pointing at the
        // service's current item is reused, otherwise newList is searched by equals and then by
        // case-insensitive URI. Example: a track playing at old index 3 whose URI sits at index 5
        // in newList makes 5 the new current index.
        if (null != audioService && null != newList) {
            final Playlist now = audioService.getPlaylist();
            // A service without a playlist skips the comparison and simply receives newList.
            if (null != now) {
                Playlist.ensureInitialized();
                // Identity with the field, or equality of all eleven listed properties, counts as
                // matching; then no index search is needed.
                boolean matchingMetadata = now == playlist ||
                        (playlist instanceof Playlist &&
                                ObjectUtils.equal(now.componentName, playlist.componentName) &&
                                ObjectUtils.equal(now.playlistId, playlist.playlistId) &&
                                ObjectUtils.equal(now.source, playlist.source) &&
                                ObjectUtils.equal(now.audioFolder, playlist.audioFolder) &&
                                ObjectUtils.equal(now.shuffleMode, playlist.shuffleMode) &&
                                ObjectUtils.equal(now.populationStatus, playlist.populationStatus) &&
                                ObjectUtils.equal(now.repeatMode, playlist.repeatMode) &&
                                ObjectUtils.equal(now.timestamp, playlist.timestamp) &&
                                ObjectUtils.equal(now.tracks, playlist.tracks) &&
                                ObjectUtils.equal(now.shuffledIndices, playlist.shuffledIndices));
                if (!matchingMetadata) {
                    // A different playlist keeps playing untouched; newList is not handed to the
                    // service.
                    if (!now.isSamePlaylist(newList))
                        return;
                    int currentIndex = now.getCurrentIndex();
                    // An index of -1, or one whose track is not the service's current item,
                    // triggers the search.
                    if (currentIndex == -1 || !AudioItem.
                            isSameTrack(now.getTrack(currentIndex), audioService.getCurrentItem())) {
                        // Couldn't find by index. First try to find it by AudioItem reference
                        final AudioItem current = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (null != current) {
                            if (null != newList.tracks) {
                                for (int i = 0, len = newList.tracks.size(); i < len; ++i) {
                                    if (current.equals(newList.tracks.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            // If that fails, fall back to URI comparison
                            if (-1 == currentIndex) {
                                final String targetUri = current.uri;
                                if (null != newList.tracks && null != targetUri) {
                                    for (int i = 0, len = newList.tracks.size(); i < len; ++i) {
                                        if (targetUri.equalsIgnoreCase(newList.tracks.get(i).uri)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied; -1 leaves newList's own current index as it
                    // was.
                    if (newList.isValidIndex(currentIndex)) {
                        // Found new index, so switch to that track.
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // newList takes over the service's player state before it is handed over.
                newList.playerState =
                        audioService.getPlayerState();
            }
            // The service receives newList on every path that did not return early.
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Attaches the current playlist to the list: the adapter is created the first time and updated
     * afterwards, and it gets the cache service as its cacheOperations, null until the cache
     * connection arrives. The list then scrolls to the row saved by savePlaybackState. With both a
     * playlist and a service, a pending auto-play index or restore starts playback, but only if
     * the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView)
            return;
        if (null == recyclerView.getAdapter())
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist));
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).cacheOperations = audioCacheService;
        // Restore the previous position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // Defaults to row 0 when nothing was saved.
            int visibleIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager)
                layoutManager.scrollToPosition(visibleIndex);
        }
        if (null != playlist && null != audioService) {
            // The index is consumed even when playback does not start, e.g. when the service is
            // already playing.
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending restore nothing else happens and restorePending keeps its
                // value.
                if (!restorePending)
                    return;
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            }
            restorePending = false;
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from
     * getPreferences(MODE_PRIVATE), which Android keys to this activity's class and which holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.aldatia.nigeriansong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; an unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repmode = null;
        final SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            final String repeatModeStr = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repmode = RepeatMode.valueOf(repeatModeStr);
        }
        if (null == repmode) {
            // Get it from the local playlist, or the service
            if (null != playlist) {
                repmode = playlist.repeatMode;
            } else if (null != audioService) {
                repmode = audioService.getRepeatMode();
            } else
                repmode = RepeatMode.OFF;
        }
        return repmode;
    }

    /**
     * Same pattern for the shuffle mode, SEQUENTIAL when none is stored.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            final String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffleModeStr);
        }
        if (null == mode) {
            // Get it from the local playlist, or the service
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, 0 when no row is fully visible, plus the playlist's
     * player state name and current index when a playlist exists, in this activity's own
     * preferences.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            // Save the position
            int visibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1)
                visibleIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", visibleIndex);
                    if (null != playlist) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service reference and a playlist exist and the service's playlist is the
     * same by isSamePlaylist; the controls use it to decide whether to talk to the service.
     */
    private boolean isPlayingPlaylist() {
        return (null != audioService && null != playlist &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API level M the grant does not exist, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A device without a TelephonyManager counts as able to make calls; one reporting
     * PHONE_TYPE_NONE does not. Ringtone menu entries and ringtone setting depend on this.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as the spinner; without the item yet the request is
     * remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (null != refreshItem) {
            // Start a progress indicator for the playlist fetch
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            // Refresh menu item is not (yet) available.
            // Try again later, when the menu is expected to be ready.
            startProgressPending = true;
            return;
        }
        startProgressPending = false;
    }

    /**
     * Collapses the spinner if the item exists and drops any remembered start request.
     */
    private void stopRefreshAnimation() {
        if (null != refreshItem)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressPending = false;
    }

    /**
     * Brings the controls in line with the service. While the service plays this playlist the seek
     * bar is enabled, its maximum set to the duration and its progress to the position, both time
     * texts formatted, the title taken from the service if none is shown, and progressRunnable
     * scheduled when playing. Otherwise everything resets to 0:00 with the no-track title and the
     * list is redrawn. Nothing happens if the layout has no seek bar.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isPlayingPlaylist()) {
                // Is playing the same playlist
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Current track exists. Update the maximum and the title.
                    seekBar.setMax(audioService.getDuration());
                    // Service text replaces the title only when the title view was never found, no
                    // title is stored, or the placeholder is shown.
                    if ((null == titleView || null == trackTitle) || trackTitle.equals(
                            getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // Update the time display and indicator.
                    int position = audioService.getCurrentPosition();
                    String currTime = "0:00";
                    // A position of -1 from the service shows 0:00 with the bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currTime = TimeFormatter.format(position);
                    } else
                        seekBar.setProgress(0);
                    setCurrentTimeText(currTime);
                    // Update the time view.
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    // A duration of -1 leaves the total at 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    // Start the periodic progress updates.
                    if (audioService.isPlaying()) {
                        seekBar
                                .postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; user drags seek the service only while this
                // playlist plays, and the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromTouch) {
                        // Programmatic setProgress calls arrive with fromTouch false, so updates
                        // from the service never seek.
                        if (fromTouch && null != audioService) {
                            // Update the seek position
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            // Update the seek position display.
                            setCurrentTimeText(TimeFormatter
                                    .format(progress));
                        }
                    }

                });
                // Passes the service's playing flag, which updatePlayPauseButtons combines with
                // isPlayingPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing the current playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopProgressUpdates();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current playlist as the manager's current one and starts the SAVE action for
     * the file name loadPlaylist reads; completion arrives as PLAYLIST_SAVED, which the receiver
     * ignores.
     */
    private void savePlaylist() {
        // Start a service to save the playlist
        final Intent intent = new Intent("com.aldatia.nigeriansong.Audio454357.PlaylistManager.action.SAVE",
                null, this, Audio454357_PlaylistManager.class);
        intent.putExtra("com.aldatia.nigeriansong.PlaylistManager.extra.FILENAME", "Audio454357_playlist.json");
        Audio454357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Posts the blink runnable once after the timer's interval and marks it running, so repeated
     * Paused broadcasts do not stack posts.
     */
    private void startBlinking() {
        // Start the blinking indicator unless it is already running
        if (null != blinkTimer) {
            final BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Removes pending blink runs, clears the running flag and leaves the time visible; without a
     * time view nothing is stopped.
     */
    private void stopProgressUpdates() {
        // Stop the blinking indicator
        if (null != blinkTimer && null != currentTimeView) {
            final BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A {@link ServiceConnection} for the {@link AudioService} background
     * service (Android {@code Service}).
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // Marked bound right after the reference arrives; updatePlaybackControls follows and
            // reads the service.
            serviceBound = true;
            updatePlaybackControls();
            // Blink the current time while paused
            if (null != audioService && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // A service already paused on this playlist shows the blink at once.
                startBlinking();
            }
            // Sync the playlist
            if (null != playlist && null != audioService) {
                // A service with no or an empty playlist gets this one, not yet playing; if it
                // already plays this playlist, the activity adopts the service's instance so both
                // share current index and state, and the adapter is pointed at it.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    // Leave the service ready to play this playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // The service is already playing from a playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist. Use the service's instance.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        // Update the recycler's reference
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Check if we should autoplay now
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restorePending = false;
                } else if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }
            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            // Both indicators are redrawn from the stored modes.
            updateRepeatIndicator(getRepeatMode());
        }

        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference, so playTrack rebinds on its
            // next call.
            serviceBound = false;
        }

    };

    /**
     * A {@link ServiceConnection} for the {@link AudioCacheService} background
     * service (Android {@code Service}).
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is the app's LocalBinder, whose serviceReference supplies the service
            // object.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // Switch the cache to the shared cache file
            final AudioCacheService service = audioCacheService;
            // Switches the cache service to the shared "audio_cache.dat" file; if another named
            // file is current, its map is stored and saved to disk before the switch.
            final String fileName = "audio_cache.dat";
            if (null != fileName && fileName.length() > 0) {
                // switchCache gets false when a map exists under another named file or when no map
                // exists at all, and true when a map exists without a current file name.
                if (service.cacheMap != null) {
                    if (!fileName.equals(service.currentFile)) {
                        if (null != service.currentFile &&
                                service.currentFile.length() > 0) {
                            // Make sure the current cache is saved to its file.
                            AudioCacheService.putCacheMap(service.currentFile,
                                    service.cacheMap);
                            service.saveCache(service.currentFile);
                            // Load cache from file
                            service.switchCache(fileName, false);
                        } else {
                            service.switchCache(fileName, true);
                        }
                    }
                } else {
                    // Load cache from file
                    service.switchCache(fileName, false);
                }
            }
            // Merge this activity's own cache file into the shared cache
            final String savedFilename = "Audio454357_cache.dat";
            if (savedFilename.length() > 0) {
                // This activity's own "Audio454357_cache.dat" is handed to AudioCacheLoader with
                // MERGE_AND_DELETE, unless the cache service reports it not found or already uses
                // it as the current file.
                if (!AudioCacheService.isNotFound(service, savedFilename)) {
                    boolean currentInUse = savedFilename.equals(service.currentFile);
                    if (!currentInUse) {
                        final Intent intent = new Intent(service,
                                AudioCacheLoader.class);
                        intent.putExtra("com.aldatia.nigeriansong.extra.FILENAME", savedFilename);
                        intent.putExtra("com.aldatia.nigeriansong.extra.MERGE_AND_DELETE", true);
                        service.startService(intent);
                    }
                }
            }
            // The rows show the cache's state, brought in line with the playlist and the player.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter gets the cache service and redraws, so rows show cached states before
            // the sync task finishes.
            if (null != adapter) {
                adapter.cacheOperations = audioCacheService;
                adapter.notifyDataSetChanged();
            }
            // Stored so onStop can cancel it; its activity field is set before execute because
            // doInBackground reads through it.
            loadTask = new SyncCacheTask();
            loadTask.activity = Audio454357.this;
            loadTask.execute();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the pending cache operation; audioCacheService keeps its
            // reference.
            cacheBound = false;
            pendingCacheSync = null;
        }

    };
    private final Runnable progressRunnable = new Runnable() {

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // The chain ends when the service reference is gone, the seek bar field was cleared by
            // onStop, or playback stops.
            if (null != audioService && null != seekBar) {
                int position = audioService.getCurrentPosition();
                // Same -1 rule as updatePlaybackControls: the time text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Call again in 1 second if the song is still playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }

    };
}

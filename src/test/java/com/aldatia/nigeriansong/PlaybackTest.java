/*
 * Checks that the playback service and the playlist screen stay in step under Robolectric. Each
 * test instance creates a Host, which binds the audio and cache services to live instances and
 * gives every media source a 180000 ms duration, read as 3:00. It then takes the AudioService
 * instance the screen binds to. Helpers tap rows, click controls, pick toolbar items and move the
 * main looper's clock forward. Each helper then settles, so broadcasts and started intents are
 * handled before assertions read the service or the screen.
 */
package com.aldatia.nigeriansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Playback from the playlist screen: the service plays what the screen asks for and the music
 * controls follow its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {
    /**
     * Field initialisers run for each test instance, so every test gets a fresh Host.
     */
    private final Host host = new Host();
    /**
     * The live instance the screen binds to, so reads here see the state the screen drives.
     */
    private final AudioService service = host.service(AudioService.class);

    private Audio454357 launch() {
        final Audio454357 screen = Robolectric.buildActivity(Audio454357.class).setup().get();
        // Waits until rows appear, then settles, so the screen is bound and showing the list
        // before a test touches it.
        host.runUntil(() -> !StartTest.rows(screen).isEmpty());
        host.settle();
        return screen;
    }

    private void tapRow(Audio454357 screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        host.settle();
    }

    private void click(Audio454357 screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void elapse(long millis) {
        // idleFor moves the main looper's clock forward and runs the tasks due in that span, such
        // as a track's end after Host.DURATION. settle then handles the broadcasts that follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static Menu menu(Audio454357 screen) {
        // Invalidating and idling rebuilds the toolbar menu, so its checked items reflect the
        // current modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(Audio454357 screen, int id) {
        // Runs the item's action as a tap on it would.
        menu(screen).performIdentifierAction(id, 0);
        host.settle();
    }

    private static boolean shown(Audio454357 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theControlsFollowPlayPauseSeekNextAndStop() {
        final Audio454357 screen = launch();
        tapRow(screen, 1);
        // Row 1 is a local file: playing but not streaming. Its 180000 ms duration is shown as
        // 3:00, and its row carries the playing marker.
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertFalse(service.isStreaming());
        assertEquals("Lagos Evening", StartTest.text(screen, R.id.track_title));
        assertEquals("3:00", StartTest.text(screen, R.id.time_total));
        assertTrue(StartTest.rows(screen).contains("\u25B6 Lagos Evening"));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        // Playback puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Dragging the seek bar to 0:30 moves the player there.
        ReflectionHelpers.callInstanceMethod(screen.findViewById(R.id.seekbar), "setProgressInternal",
                ClassParameter.from(int.class, 30000), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        // The reflective call passes fromUser as true, so the screen treats it as a drag and seeks
        // the player. Settling lets the request reach the service before 30000 ms is read back as
        // 0:30.
        host.settle();
        assertEquals("0:30", TimeFormatter.format(service.getCurrentPosition()));
        assertEquals("0:30", StartTest.text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // While paused, the current time blinks: hidden after 500 ms and shown again 500 ms later.
        elapse(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        elapse(500);
        assertTrue(shown(screen, R.id.time_current));

        // Play resumes the paused track where it was.
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("0:30", TimeFormatter.format(service.getCurrentPosition()));

        // Next from row 1 moves to the remote row, which is streamed.
        click(screen, R.id.next);
        assertTrue(StartTest.rows(screen).contains("\u25B6 Remote Song"));
        assertEquals("Remote Song", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.isStreaming());

        // Stop clears the title, shows play and drops the foreground notification.
        choose(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", StartTest.text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Without playback prev only moves the current track.
        click(screen, R.id.prev);
        assertTrue(service.isStopped());
        assertTrue(StartTest.rows(screen).contains("\u25B6 Lagos Evening"));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        final Audio454357 screen = launch();
        // One tap on the repeat indicator from its start state turns on single-track repeat, as
        // the toast says.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tapRow(screen, 1);
        // After a whole track's length, the same track starts over: index 1 and a position under a
        // second.
        elapse(Host.DURATION);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);

        // Prev from the first track plays the last one.
        choose(screen, R.id.repeat_mode_all);
        // With repeat all, prev from index 0 wraps to the last track, and that track's end wraps
        // forward to index 0.
        tapRow(screen, 0);
        click(screen, R.id.prev);
        assertEquals(service.getPlaylist().size() - 1, service.getPlaylist().getCurrentIndex());
        elapse(Host.DURATION);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // With repeat off, the track's end stops playback, clears the title and drops the
        // notification.
        choose(screen, R.id.repeat_mode_off);
        click(screen, R.id.prev);
        elapse(Host.DURATION);
        assertTrue(service.isStopped());
        assertEquals("", StartTest.text(screen, R.id.track_title));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void shuffleAndRepeatChosenByButtonOrMenuAreKeptForANewScreen() {
        final Audio454357 screen = launch();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle comes from the indicator and repeat from the menu; the menu must show both as
        // checked.
        choose(screen, R.id.repeat_mode_single);
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_single).isChecked());

        // Next follows the shuffled order: here the list backwards, from the first to the last.
        tapRow(screen, 0);
        final Playlist playlist = service.getPlaylist();
        // The shuffled order is replaced with a known one so that next's result can be asserted.
        // With four tracks, for example, the list is 3, 2, 1, 0, and next from index 0 gives 3.
        playlist.shuffledIndices = new ArrayList<>();
        for (int i = playlist.size() - 1; i >= 0; --i)
            playlist.shuffledIndices.add(i);
        click(screen, R.id.next);
        assertEquals(playlist.size() - 1, playlist.getCurrentIndex());

        // A second screen on the same service must show the modes the service holds.
        final Audio454357 again = launch();
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(again).findItem(R.id.repeat_mode_single).isChecked());
        choose(again, R.id.shuffle_mode_off);
        // One repeat-indicator click from single moves to all tracks, as the following asserts
        // require.
        click(again, R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(menu(again).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playOnAFreshListPlaysTheFirstTrackAndACachedTrackPlaysFromItsFile() throws IOException {
        final File file = File.createTempFile("cached", ".mp3");
        // A cache map for audio_cache.dat that reports only URIs ending in the track2 path as
        // cached, at a temporary file, so no download is needed.
        AudioCacheService.putCacheMap("audio_cache.dat", new AudioCacheMap(null) {
            @Override
            boolean isCached(String key) {
                return key.endsWith("/media/track2.mp3");
            }

            @Override
            String getPath(String key) {
                return file.getPath();
            }
        });
        try {
            final Audio454357 screen = launch();
            // Play with nothing chosen starts the first track.
            click(screen, R.id.play);
            assertTrue(service.isPlaying());
            assertEquals("Highlife Morning", service.getCurrentItem().title);

            tapRow(screen, 2);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            // The player's data source is the local file, not the remote URI.
            assertEquals(DataSource.toDataSource(file.getPath()),
                    shadowOf(service.player).getDataSource());
        } finally {
            // The map is static, so it is cleared even on failure to keep it out of later tests in
            // the same JVM.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aTrackThatFailsToPrepareIsRetriedThenReported() {
        final Audio454357 screen = launch();
        final String uri = service.getPlaylist().getTrackUri(2);
        // Every player that sets this source throws. The create listener counts players, and one
        // tap must make four of them before the service stops and shows the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreachable"));
        final int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ++players[0]);
        tapRow(screen, 2);
        assertEquals(4, players[0]);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote Song", StartTest.text(screen, R.id.track_title));
    }

    @Test
    public void downloadAndPlayLoadsTheMissingPlaylistFirst() {
        final Audio454357 screen = launch();
        final String playlistId = service.getPlaylist().playlistId;
        // With the playlist gone, the play intent carries a pending intent that loads the playlist
        // file. The service must run it first and then play track 1 of the reloaded list.
        service.setPlaylist(null);
        final Intent play = new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.aldatia.nigeriansong.extra.TRACK_INDEX", 1)
                .putExtra("com.aldatia.nigeriansong.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.aldatia.nigeriansong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        screen, 1, Audio454357_PlaylistManager.createLoadIntent(screen,
                                "Audio454357_playlist.json"), 0));
        screen.startService(play);
        host.runUntil(service::isPlaying);
        assertEquals(playlistId, service.getPlaylist().playlistId);
        assertEquals("Lagos Evening", service.getCurrentItem().title);
    }
}

/*
 * Drives the audio download cache end to end through the playlist screen's context menu under
 * Robolectric. Each test builds a Host, which hands started intents to live service instances and
 * runs the main looper, and registers a local receiver that records cache and downloader
 * broadcasts. Most tests also serve files over HTTP on port 8765. A test launches the screen,
 * waits for its rows, and picks a menu group on row 2, the remote track. It then polls rows,
 * recorded broadcasts, handed intents and files on disk until the expected state appears. The
 * heard list and progressShown are written only by that receiver.
 */
package com.aldatia.nigeriansong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mediaserver.MediaServer;

/**
 * The download cache through the screen's context menu (groups 11-19), against the stand-in media
 * server on the port that the shipped playlist's remote row names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CacheTest {
    /**
     * Cache key of the remote track shown at row 2. The saved lines, cached paths and handed
     * intents checked below are all keyed by this exact URI.
     */
    private static final String REMOTE = "http://localhost:8765/media/track2.mp3";
    /**
     * Prefix of the cache service's broadcast actions; SAVED, DELETED and ERROR are appended to it
     * both in the filter and in the waits.
     */
    private static final String CACHE = "com.aldatia.nigeriansong.AudioCache.broadcast.";
    /**
     * Prefix of the downloader's broadcast actions; PROGRESS and CANCELLED are appended to it.
     */
    private static final String DOWNLOADER = "com.aldatia.nigeriansong.FileDownloader.broadcast.";
    /**
     * Resolved against the working directory of the test run. Its parent folder is what gets
     * served, and its bytes and length are compared with the downloaded copy.
     */
    private static final File MEDIA = new File("stubs/media/track2.mp3");

    /**
     * Gives the HTML test its own served folder; JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every intent the receiver gets, in arrival order. newProcess adds a receiver but never
     * clears this list, so it spans both processes of a test.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * The download notification as it stood at the latest PROGRESS broadcast. It is kept here
     * because the notification itself is gone once the download ends.
     */
    private Notification progressShown;
    private MediaServer server;
    private Host host;
    /**
     * Null until launch, so tearDown only winds down a screen that was actually built.
     */
    private ActivityController<Audio454357> controller;

    @Before
    public void setUp() throws Exception {
        // Set before the first Host and screen exist, so every service sees mounted external
        // storage from its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the screen before the server, each only if the test got that far; tests that never
        // serve leave server null.
        if (null != controller)
            controller.pause().stop().destroy();
        if (null != server)
            server.stop();
    }

    private void newProcess() throws Exception {
        // A new Host clears the static LocalBroadcastManager instance and the cache maps, as a new
        // process would. The receiver must therefore be registered again on the new manager.
        host = new Host();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{CACHE + "SAVED", CACHE + "DELETED", CACHE + "ERROR",
                DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED"})
            filter.addAction(action);
        // An intent with categories matches only if each of them is in the filter, so adding
        // DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                // Read again at each PROGRESS broadcast, overwriting the last value, so after a
                // download this holds the final progress notification.
                if (intent.getAction().endsWith("PROGRESS"))
                    progressShown = shadowOf(notifications())
                            .getNotification(R.id.audio_download_notification);
            }
        }, filter);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Intent> heard(String action) {
        // Exact action match, in arrival order; an empty result means nothing of that action has
        // arrived yet.
        return heard.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Serves the folder on the playlist's port, once another run on this machine has let it go.
     */
    private void serve(File folder) throws Exception {
        // onPlaylistPort retries on BindException for up to two minutes, so runs sharing the
        // machine take the port in turn instead of failing.
        server = Host.onPlaylistPort(() -> MediaServer.start(8765, folder));
    }

    private AudioCacheService launch() {
        // Waiting for more than two rows guarantees row 2 exists for choose. Settling lets the
        // binds and loads finish, and the service returned is the live instance the screen's
        // intents reach.
        controller = Robolectric.buildActivity(Audio454357.class).setup();
        host.runUntil(() -> rows().size() > 2);
        host.settle();
        return host.service(AudioCacheService.class);
    }

    private List<String> rows() {
        return StartTest.rows(controller.get());
    }

    /**
     * Long-presses the row and picks its context menu item of the group.
     */
    private void choose(int position, int group) {
        final RecyclerView list = controller.get().findViewById(R.id.recycler);
        final ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // Builds the row's real context menu, so only groups the row actually offers can be
        // chosen. getChildAt counts attached views, which matches the adapter position while the
        // first rows are on screen.
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i)
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(controller.get().onContextItemSelected(menu.getItem(i)));
                return;
            }
        // Reached only when no item has that group, naming the group and row in the failure.
        fail("no context menu item of group " + group + " on row " + position);
    }

    @Test
    public void downloadIsShownSavedAndKeptAcrossStarts() throws Exception {
        serve(MEDIA.getParentFile());
        AudioCacheService cache = launch();
        // Group 12 starts a plain download of the remote row.
        choose(2, 12);
        host.runUntil(() -> rows().get(2).equals("Remote Song downloaded"));
        final File file = new File(cache.getCachedPath(REMOTE));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(MEDIA.toPath()), Files.readAllBytes(file.toPath()));
        // Progress is counted in bytes: the maximum equals the served file's length.
        assertEquals(MEDIA.length(), progressShown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // Saving is asynchronous, so the SAVED broadcast is awaited before the file is read.
        host.runUntil(() -> !heard(CACHE + "SAVED").isEmpty());
        final File saved = host.app.getFileStreamPath("audio_cache.dat");
        // A saved entry is one newline-ended line of tab-separated fields: URI, status, a flag, a
        // number and the file path.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .contains(REMOTE + "\tDOWNLOADED\ttrue\t0\t" + file + "\n"));

        // Back to the screen: its sync keeps the entry, whose file is there.
        controller.pause().stop().start().resume();
        host.settle();
        assertTrue(cache.isCached(REMOTE));

        // A new process loads the saved cache.
        controller.pause().stop().destroy();
        // The second newProcess clears the cache maps, so launch must read audio_cache.dat from
        // disk. Getting the same path back shows the entry came from that file.
        newProcess();
        cache = launch();
        host.runUntil(() -> rows().get(2).equals("Remote Song downloaded"));
        assertEquals(file.getPath(), cache.getCachedPath(REMOTE));
    }

    private boolean isPlay(Intent intent) {
        // Matches AudioService's play action among the handed intents.
        return "com.aldatia.nigeriansong.audio.action.PLAY".equals(intent.getAction());
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenDoneAndDeleteRemovesIt() throws Exception {
        serve(MEDIA.getParentFile());
        final AudioCacheService cache = launch();
        // Group 11 is download-and-play: when the download finishes, a PLAY intent for track 2 is
        // started on AudioService.
        choose(2, 11);
        // handed records every intent given to a service, so the test waits for the play request
        // itself.
        host.runUntil(() -> host.handed.stream().anyMatch(this::isPlay));
        final Intent play = host.handed.stream().filter(this::isPlay).findFirst().get();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("com.aldatia.nigeriansong.extra.TRACK_INDEX", -1));
        final File file = new File(cache.getCachedPath(REMOTE));
        assertTrue(cache.isCached(REMOTE) && file.exists());

        // Group 19 deletes the cached file; its removal is reported by the DELETED broadcast.
        choose(2, 19);
        host.runUntil(() -> !heard(CACHE + "DELETED").isEmpty());
        assertFalse(file.exists());
        // endsWith allows a prefix before the title, such as the playing marker, since this track
        // was just started.
        host.runUntil(() -> rows().get(2).endsWith("Remote Song"));
    }

    @Test
    public void cancelStopsASlowDownloadAndLeavesNoFile() throws Exception {
        serve(MEDIA.getParentFile());
        // Slows the server so the transfer is still under way when cancel is chosen.
        server.throttle(16000);
        final AudioCacheService cache = launch();
        choose(2, 12);
        host.runUntil(() -> rows().get(2).equals("Remote Song downloading"));
        // Group 13 cancels the running download.
        choose(2, 13);
        host.runUntil(() -> rows().get(2).equals("Remote Song cancelled"));
        // Exactly one CANCELLED broadcast has arrived when the row first reads cancelled; a second
        // follows once the transfer itself stops.
        assertEquals(1, heard(DOWNLOADER + "CANCELLED").size());
        // The transfer stops at its next chunk.
        host.runUntil(() -> heard(DOWNLOADER + "CANCELLED").size() == 2);
        // The partial file is gone from the path the cache would have used.
        assertFalse(new File(cache.getCachedPath(REMOTE)).exists());
        host.settle();
        // After everything settles, the late CANCELLED from the transfer leaves the label
        // unchanged.
        assertEquals("Remote Song cancelled", rows().get(2));
    }

    @Test
    public void rewindResetsTheStoredPosition() throws Exception {
        // No server is needed, since storing a position and choosing group 18 touch only the cache
        // entry.
        final AudioCacheService cache = launch();
        // Any nonzero stored position works here; group 18 must bring it back to 0.
        cache.setPlaybackPosition(REMOTE, 42000);
        choose(2, 18);
        assertEquals(0, cache.getItem(REMOTE).progress);
    }

    @Test
    public void htmlIsRefusedAndOfflineDownloadsNothing() throws Exception {
        // A page served as text/html, so the download is refused by its MIME type.
        Files.write(folder.newFile("page.html").toPath(),
                "<html></html>".getBytes(StandardCharsets.UTF_8));
        serve(folder.getRoot());
        final AudioCacheService cache = launch();
        final String page = "http://localhost:8765/media/page.html";
        // Enqueued directly on the service, because the page has no row in the playlist.
        cache.enqueueDownload(page);
        // The ERROR broadcast's FILE extra carries the URI followed by the reason, and the wait
        // matches that whole text.
        host.runUntil(() -> heard(CACHE + "ERROR").stream().anyMatch(
                i -> (page + ": unacceptable MIME type text/html")
                        .equals(i.getStringExtra("com.aldatia.nigeriansong.extra.FILE"))));
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(page));
        assertFalse(new File(cache.getCachedPath(page)).exists());

        // With no active network, choosing download on row 2 must start no downloader, leave the
        // label bare and post no notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        choose(2, 12);
        host.settle();
        assertFalse(host.handed.stream().anyMatch(
                i -> REMOTE.equals(i.getStringExtra(FileDownloader.extra_FROM_URI))));
        assertEquals("Remote Song", rows().get(2));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedAtTheEnd() throws Exception {
        final AudioCacheService cache = launch();
        final File saved = host.app.getFileStreamPath("audio_cache.dat");
        cache.setItemStatus(REMOTE, CacheItem.Status.QUEUED);
        cache.saveCache("audio_cache.dat");
        // The saver writes on its worker; its SAVED answer waits for the main looper.
        host.service(AudioCacheSaver.class)
                .onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
        // Polls every 10 ms, for at most ten seconds, until the file exists and holds the QUEUED
        // line.
        for (long end = System.currentTimeMillis() + 10000; !saved.exists()
                || !new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .contains(REMOTE + "\tQUEUED"); Thread.sleep(10))
            assertTrue("the saver did not write in time", System.currentTimeMillis() < end);
        Thread.sleep(5);
        // This change lands after the first write, while that save's SAVED reply has not yet run
        // on the main looper.
        cache.setItemStatus(REMOTE, CacheItem.Status.CANCELLED);
        host.settle();
        // Destroying the cache service must leave the latest status on disk, which the final
        // assertion reads back.
        cache.onDestroy();
        host.settle();
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .contains(REMOTE + "\tCANCELLED"));
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws Exception {
        launch();
        // A second cache file holding one entry in the same tab-separated line format.
        Files.write(host.app.getFileStreamPath("other.dat").toPath(),
                (REMOTE + "\tDOWNLOADED\ttrue\t0\t/x.mp3\n").getBytes(StandardCharsets.UTF_8));
        final Intent load = new Intent("com.aldatia.nigeriansong.AudioCache.action.LOAD_CACHE",
                null, host.app, AudioCacheService.class)
                .putExtra("com.aldatia.nigeriansong.extra.FILENAME", "other.dat");
        // The same LOAD_CACHE request is sent twice with a settle in between, and each one must
        // reach AudioCacheLoader, so a repeated load of one file is not skipped.
        for (int i = 0; i < 2; ++i) {
            host.app.startService(load);
            host.settle();
        }
        assertEquals(2, host.handed.stream().filter(i -> "other.dat".equals(
                i.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME"))
                && AudioCacheLoader.class.getName().equals(i.getComponent().getClassName())).count());
    }

    @Test
    public void oldScreenCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // A downloaded file in the external cache directory, plus an old per-screen cache file
        // naming it, both written before launch.
        final File file = new File(host.app.getExternalCacheDir(), "old.mp3");
        Files.copy(MEDIA.toPath(), file.toPath());
        final File old = host.app.getFileStreamPath("Audio454357_cache.dat");
        Files.write(old.toPath(), (REMOTE + "\tDOWNLOADED\ttrue\t0\t" + file + "\n")
                .getBytes(StandardCharsets.UTF_8));
        final AudioCacheService cache = launch();
        // The old file is deleted once merged, so its removal is awaited before the shared map is
        // checked.
        host.runUntil(() -> !old.exists());
        // The merged entry keeps the path from the old file.
        assertEquals(file.getPath(), cache.getCachedPath(REMOTE));
        host.runUntil(() -> rows().get(2).equals("Remote Song downloaded"));
    }
}

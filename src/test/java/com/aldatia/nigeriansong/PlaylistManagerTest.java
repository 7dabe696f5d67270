/*
 * Exercises the playlist manager through the screen against port 8765, served either by a real
 * HTTP server or by a socket that never answers. setUp copies two tracks into a temporary folder
 * and registers a receiver for the manager's local broadcasts. It records each one as its short
 * action name plus any status, such as "PLAYLIST_NOT_LOADED NOT_FOUND". Tests compare that
 * sequence, and the screen's rows, against the four fixed entries followed by one row per served
 * track. tearDown closes the server, the silent socket and any held connections, then deletes the
 * folder.
 */
package com.aldatia.nigeriansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mediaserver.MediaServer;

/**
 * The expandable playlist through the screen: load, expand with the feed's episodes, save,
 * refresh, and the error paths. The shipped playlist names http://localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class PlaylistManagerTest {
    private static final String PREFIX = Audio454357_PlaylistManager.getActionPrefix();
    /**
     * The rows the playlist shows besides the feed's episodes, in order.
     */
    private static final List<String> OTHER_ENTRIES =
            Arrays.asList("Highlife Morning", "Lagos Evening", "Remote Song", "Live Radio");

    private final List<String> answers = new CopyOnWriteArrayList<>();
    private Host host;
    private File folder;
    private MediaServer server;
    private ServerSocket silent;
    /**
     * Filled by the accept thread and read by the test thread, hence a copy-on-write list.
     */
    private final List<Socket> taken = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        folder = Files.createTempDirectory("media").toFile();
        // Only track1 and track2 are served at first; one test adds track3 later.
        for (String name : new String[]{"track1.mp3", "track2.mp3"})
            Files.copy(new File("stubs/media", name).toPath(), new File(folder, name).toPath());
        // Records each answer of the manager as "BROADCAST STATUS".
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(
                        "com.aldatia.nigeriansong.PlaylistManager.extra.STATUS");
                // Strips PREFIX and "broadcast."; for example, the ERROR action with status
                // CANCELLED_EXPANDING is recorded as "ERROR CANCELLED_EXPANDING".
                answers.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + ((null != status) ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        if (null != server)
            server.stop();
        if (null != silent)
            silent.close();
        for (Socket socket : taken)
            socket.close();
        // The files go first, because a folder must be empty to be deleted.
        for (File file : folder.listFiles())
            file.delete();
        folder.delete();
    }

    /**
     * Takes port 8765 for a server that answers no request: it drops each connection at once, or
     * holds it until the test closes it.
     */
    private void serveNothing(boolean hold) throws Exception {
        silent = Host.onPlaylistPort(() -> new ServerSocket(8765));
        // The accept loop runs on its own thread and ends when closing silent makes accept throw.
        new Thread(() -> {
            try {
                while (true) {
                    final Socket socket = silent.accept();
                    if (hold)
                        taken.add(socket);
                    else
                        socket.close();
                }
            } catch (IOException closed) {
                // The test is done with it.
            }
        }).start();
    }

    private ActivityController<Audio454357> launch() {
        final ActivityController<Audio454357> controller =
                Robolectric.buildActivity(Audio454357.class).setup();
        // Takes one step only; each test waits for the answers it needs itself.
        host.step();
        return controller;
    }

    private static List<String> plus(String... episodes) {
        // For example, plus("track1") gives the four fixed entries followed by "track1".
        final List<String> result = new ArrayList<>(OTHER_ENTRIES);
        result.addAll(Arrays.asList(episodes));
        return result;
    }

    private File savedFile() {
        return new File(host.app.getFilesDir(), "Audio454357_playlist.json");
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void startExpandsTheFeedAndSavesRefreshAddsAnEpisodeSecondStartLoadsTheFile()
            throws Exception {
        server = Host.onPlaylistPort(() -> MediaServer.start(8765, folder));
        final ActivityController<Audio454357> first = launch();
        final Audio454357 activity = first.get();
        host.runUntil(() -> answers.contains("PLAYLIST_SAVED"));
        host.settle();
        // A first start finds no saved file, expands the feed and saves, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED"), answers);
        assertEquals(plus("track1", "track2"), StartTest.rows(activity));
        assertEquals("http://localhost:8765/media/track1.mp3",
                saved().getJSONArray("tracks").getJSONObject(4).getString("uri"));

        // The refresh item expands again, with its spinner until the new list arrives.
        Files.copy(new File(folder, "track1.mp3").toPath(), new File(folder, "track3.mp3").toPath());
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        final MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item's action view stays expanded while loading and collapses once the rows
        // include track3.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> StartTest.rows(activity).contains("track3"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(plus("track1", "track2", "track3"), StartTest.rows(activity));
        host.settle();

        // Stopped, the screen saves; restarted after SAVED, it reloads.
        first.pause().stop();
        host.settle();
        // Cleared after the stop's save, so only the restart's broadcasts are compared.
        answers.clear();
        first.restart().start().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), answers);

        // A second start within 24 h shows the saved list with the server stopped.
        first.pause().stop().destroy();
        host.settle();
        server.stop();
        // Set to null so tearDown does not stop this server again.
        server = null;
        answers.clear();
        final Audio454357 second = launch().get();
        host.runUntil(() -> answers.contains("PLAYLIST_LOADED"));
        host.settle();
        assertEquals(plus("track1", "track2", "track3"), StartTest.rows(second));
    }

    @Test
    public void serverDownKeepsTheOtherEntriesAndAStaleFileIsExpandedAfresh() throws Exception {
        // Every connection is dropped, so expansion fails and only the fixed entries are saved.
        serveNothing(false);
        final ActivityController<Audio454357> first = launch();
        host.runUntil(() -> answers.contains("PLAYLIST_SAVED"));
        host.settle();
        assertEquals(OTHER_ENTRIES, StartTest.rows(first.get()));
        first.pause().stop().destroy();
        host.settle();

        // The saved file is made 25 h old.
        final JSONObject json = saved();
        // 25 × 3600 × 1000 = 90,000,000 ms back, an hour beyond 24 hours.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Frees the port before the real server binds it.
        silent.close();
        server = Host.onPlaylistPort(() -> MediaServer.start(8765, folder));
        answers.clear();
        final Audio454357 second = launch().get();
        host.runUntil(() -> answers.contains("PLAYLIST_SAVED"));
        host.settle();
        // The stale file is reported first and then expanded afresh; the new save carries a later
        // timestamp.
        assertEquals("PLAYLIST_NOT_LOADED STALE", answers.get(0));
        assertEquals(plus("track1", "track2"), StartTest.rows(second));
        assertTrue(saved().getLong("timestamp") > json.getLong("timestamp"));
    }

    @Test
    public void aPlayRequestThatFindsNoSavedListPlaysOnceTheScreenExpandsIt() throws Exception {
        serveNothing(false);
        final AudioService service = host.service(AudioService.class);
        // A PLAY request arrives before any screen exists, with a pending intent that loads the
        // playlist file. The load answers NOT_FOUND, and once the screen expands and saves the
        // list, the service plays track 1.
        host.app.startService(new Intent("com.aldatia.nigeriansong.audio.action.PLAY", null,
                host.app, AudioService.class)
                .putExtra("com.aldatia.nigeriansong.extra.TRACK_INDEX", 1)
                .putExtra("com.aldatia.nigeriansong.extra.PLAYLIST_ID",
                        "Audio454357/playlist_880970_686881_454357")
                .putExtra("com.aldatia.nigeriansong.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, Audio454357_PlaylistManager
                                .createLoadIntent(host.app, "Audio454357_playlist.json"), 0)));
        host.runUntil(() -> answers.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        launch();
        host.runUntil(() -> answers.contains("PLAYLIST_SAVED"));
        host.settle();
        assertEquals("Lagos Evening", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void cancelDuringExpansionAnswersCancelledExpanding() throws Exception {
        // Connections are held open, so expansion is still waiting when CANCEL arrives.
        serveNothing(true);
        launch();
        // Waits until the manager's request has actually connected.
        host.runUntil(() -> !taken.isEmpty());
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app,
                Audio454357_PlaylistManager.class));
        host.step();
        // Closing the listener and the held connections ends the pending request, so the manager
        // can send its answer.
        silent.close();
        for (Socket socket : taken)
            socket.close();
        host.runUntil(() -> !answers.isEmpty() && answers.get(answers.size() - 1).startsWith("ERROR"));
        // The cancelled expansion answers with an ERROR status of CANCELLED_EXPANDING and saves
        // nothing.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), answers);
    }

}

package com.aldatia.nigeriansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import mediaserver.MediaServer;

/**
 * Track info from the rows' context menu: the tags of embedded and remote tracks, a live
 * stream's server figures, the failure toast, cancelling, rotation; and the tag reader's
 * error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int[] INFO_TEXTS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    private MediaServer server;
    private Host host;
    private ActivityController<Audio454357> controller;

    @After
    public void stopServer() {
        if (null != server)
            server.stop();
    }

    /* The shipped playlist's server, and the screen launched as the host does. */
    private Audio454357 launch() throws Exception {
        server = Host.onPlaylistPort(() -> MediaServer.start(8765, new File("stubs/media")));
        host = new Host();
        controller = Robolectric.buildActivity(Audio454357.class, host.app.getPackageManager()
                .getLaunchIntentForPackage(host.app.getPackageName())).setup();
        host.runUntil(() -> StartTest.rows(controller.get()).size() >= 4);
        return controller.get();
    }

    /* Picks "Track info" (group 6) in the row's context menu. */
    private static void trackInfo(Audio454357 activity, int row) {
        Host.chooseContextItem(activity, 6, row);
    }

    /* The shown texts of the open info dialog, or null. */
    private static String infoDialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (null == dialog || !dialog.isShowing() || null == dialog.findViewById(R.id.title_text))
            return null;
        final StringBuilder text = new StringBuilder();
        for (int id : INFO_TEXTS) {
            final TextView view = dialog.findViewById(id);
            if (View.VISIBLE == view.getVisibility())
                text.append(view.getText()).append('|');
        }
        return text.toString();
    }

    /* Track info of the row, once its dialog shows; the dialog is closed then. */
    private String info(Audio454357 activity, int row) {
        trackInfo(activity, row);
        host.runUntil(() -> null != infoDialog());
        final String text = infoDialog();
        // Robolectric's showDialog prepares a dialog only when it creates it: the next info
        // starts from a new one.
        activity.removeDialog(2);
        return text;
    }

    @Test
    public void embeddedAndRemoteTracksShowTheirTags() throws Exception {
        final Audio454357 activity = launch();
        assertEquals("Highlife Morning|Placeholder Band|Placeholder Album|2020|"
                + "An embedded placeholder track.|", info(activity, 0));
        assertEquals("Lagos Evening|Placeholder Singer|Placeholder Album|2021|"
                + "A second placeholder track.|", info(activity, 2));
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        final String endl = System.getProperty("line.separator");
        assertEquals(String.join(endl, "Live Radio", "", "track1|Status: online",
                        "Listeners: 0 (0 unique)", "Peak listeners: 0", "Max listeners: 32",
                        "Bitrate: 32 kbps|A live stream from the media server.|"),
                info(launch(), 3));
    }

    @Test
    public void liveStreamWithTheServerStoppedEndsInTheToast() throws Exception {
        final Audio454357 activity = launch();
        server.stop();
        server = null;
        trackInfo(activity, 3);
        host.runUntil(() -> null != ShadowToast.getLatestToast());
        assertEquals(activity.getString(R.string.could_not_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog());
    }

    @Test
    public void cancellingTheProgressDialogAbortsTheLoader() throws Exception {
        final Audio454357 activity = launch();
        // One byte each tenth of a second: the remote track's tag would take 15 s to come.
        server.throttle(1);
        trackInfo(activity, 2);
        final TrackInfoTask task = activity.pendingTask;
        Thread.sleep(300);
        ShadowDialog.getLatestDialog().cancel();
        host.runUntil(() -> AsyncTask.Status.FINISHED == task.getStatus());
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertNull(infoDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void openInfoDialogComesBackAfterRotation() throws Exception {
        trackInfo(launch(), 0);
        host.runUntil(() -> null != infoDialog());
        final String text = infoDialog();
        controller.recreate();
        host.settle();
        // Robolectric keeps shown dialogs apart from the activity's managed dialogs, so none is
        // saved: the open one is restored here, as Android does it.
        controller.get().showDialog(2);
        assertEquals(text, infoDialog());
    }

    /* What the observer of a remote track's lookup hears. */
    private String lookup(String uri) {
        final String[] heard = {null};
        new TrackInfoLoader(new ID3InfoLoader.MetadataObserver() {
            @Override
            public void onFailed() {
                heard[0] = "failed";
            }

            @Override
            public void onLoaded(TrackInfo info) {
                heard[0] = (TrackInfo.empty() == info) ? "empty" : String.join("|",
                        info.getTitle(), info.getArtist(), info.getYear(), info.getDescription());
            }

            @Override
            public void onNotAvailable() {
                heard[0] = "not available";
            }

            @Override
            public void onRejected() {
                heard[0] = "rejected";
            }
        }).execute(uri);
        host.runUntil(() -> null != heard[0]);
        return heard[0];
    }

    @Test
    public void tagReaderAnswersMissingTruncatedAndUntaggedFiles() throws Exception {
        final File folder = new File("target/tracks");
        folder.mkdirs();
        final byte[] tagged = Files.readAllBytes(new File("stubs/media/track1.mp3").toPath());
        Files.write(new File(folder, "cut.mp3").toPath(), Arrays.copyOf(tagged, 100));
        Files.write(new File(folder, "plain.mp3").toPath(), Arrays.copyOfRange(tagged, 152, 2000));
        server = MediaServer.start(0, folder);
        host = new Host();
        final String base = "http://localhost:" + server.port() + "/media/";
        assertEquals("not available", lookup(base + "missing.mp3"));
        assertEquals("failed", lookup(base + "cut.mp3"));
        assertEquals("empty", lookup(base + "plain.mp3"));
        assertEquals("Highlife Morning|Placeholder Band|2020|An embedded placeholder track.",
                lookup(new File("stubs/media/track1.mp3").toURI().toString()));

        // ID3v2.4: syncsafe frame sizes, UTF-8 and UTF-16 text, the year of a TDRC date.
        final byte[] v24 = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 54,
                'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0, 3, 'O', (byte) 0xC3, (byte) 0xA9, 0,
                'T', 'D', 'R', 'C', 0, 0, 0, 11, 0, 0, 0, '1', '9', '9', '9', '-', '0', '1', '-', '0', '2',
                'C', 'O', 'M', 'M', 0, 0, 0, 8, 0, 0, 2, 'e', 'n', 'g', 0, 0, 0, 'h'};
        final TrackInfo info = ID3InfoLoader.read(new ByteArrayInputStream(v24));
        assertEquals("Oé|1999|h", info.getTitle() + "|" + info.getYear() + "|"
                + info.getDescription());

        // Seven figures, the song title with its own commas; a page without them.
        final ShoutcastInfo live = ShoutcastInfoLoader.parse(
                "<HTML><BODY>3,1,5,32,4,128,Song, with commas</BODY></HTML>");
        assertEquals("3 1 5 32 4 128 Song, with commas", live.currentListeners + " " + live.online
                + " " + live.peakListeners + " " + live.maxListeners + " " + live.uniqueListeners
                + " " + live.bitrate + " " + live.getServerTitle());
        assertSame(ShoutcastInfo.empty(), ShoutcastInfoLoader.parse("<html><body>off</body></html>"));
    }
}

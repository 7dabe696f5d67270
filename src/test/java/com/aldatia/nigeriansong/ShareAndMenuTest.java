/*
 * Tests the screen's menus and state outside the tones. These cover the share text before and
 * after a track is picked or played, a remote track's share from the context menu, the list
 * position after the screen is rebuilt, the store link with and without a store app, Glide's
 * decode format, and the go-to-current-track item. Each test starts from a screen whose list
 * adapter holds more than three items.
 */
package com.aldatia.nigeriansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareAndMenuTest {
    private Host host;
    private ActivityController<Audio454357> controller;
    private Audio454357 activity;

    @Before
    public void launch() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio454357.class).setup();
        activity = controller.get();
        // Rows 0 to 3 are used by the tests, so the adapter must hold at least four items first.
        host.runUntil(() -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() > 3);
    }

    private String sharedText() {
        // Each call consumes the next started activity, so shares must be read in the order they
        // were made.
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheCurrentTrackElseTheAppLabel() {
        // Before any track is picked, the share text names the app.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Nigerian Songs", sharedText());

        // After "next" picks the first track, the share names that track.
        activity.findViewById(R.id.next).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Highlife Morning", sharedText());

        // Clicking row 1 starts playback, and the share then uses the service's now-playing text
        // in full.
        activity.recyclerView.getChildAt(1).performClick();
        host.settle();
        final AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + service.getNowPlayingText(), sharedText());
        assertTrue(service.getNowPlayingText().startsWith("Lagos Evening"));
    }

    @Test
    @Config(qualifiers = "w320dp-h280dp")
    public void aNewScreenReturnsToTheListPositionOfTheLastOne() {
        // The short screen qualifier above makes the list scroll. Position 2 is put at the top and
        // the looper is idled so that layout happens before the screen is destroyed.
        activity.layoutManager.scrollToPositionWithOffset(2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.pause().stop().destroy();
        final Audio454357 next = Robolectric.buildActivity(Audio454357.class).setup().get();
        host.runUntil(() -> null != next.recyclerView.getAdapter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The new screen must show item 2 as its first fully visible row.
        assertEquals(2, next.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void contextShareOfARemoteTrackIncludesItsUri() {
        // Group 4 on row 2 shares a remote track, and the text adds the track's URI after its
        // title.
        assertTrue(Host.chooseContextItem(activity, 4, 2));
        assertEquals("Listening to Remote Song http://localhost:8765/media/track2.mp3", sharedText());
    }

    @Test
    public void storeLinkOpensTheStoreAppElseThePlayStorePage() {
        // With nothing registered for the market URI, the web page of the store is opened.
        new Market287991().runIntent(activity);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.aldatia.nigeriansong"),
                shadowOf(activity).getNextStartedActivity().getData());

        final Uri market = Uri.parse("market://details?id=com.aldatia.nigeriansong");
        final ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        // Once an app resolves the market intent, the same call opens the market URI instead.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        new Market287991().runIntent(activity);
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void glideStartsWithTheAppsConfiguration() throws Exception {
        // The decode format is read by reflection through Glide's declared method and must be
        // ARGB_8888.
        final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }

    @Test
    public void gotoCurrentTrackToastsAndNoParentScreenIsOffered() {
        // With nothing playing, the item only toasts; the action bar has no home-as-up flag.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("no current track", ShadowToast.getTextOfLatestToast());
        final ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}

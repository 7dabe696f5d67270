/*
 * Launches the activity that the manifest names as launcher, the same way the platform would, and
 * waits for its list to show rows. It then renders the whole window at 720×1280 into
 * target/screen.png and prints the title, rows, track title, times and play button state. The
 * `rows` and `text` helpers are also read by the other tests to wait on and inspect the screen.
 */
package com.aldatia.nigeriansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: launches the manifest's launcher activity as the host would, prints what the
 * screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * Covers only the children the RecyclerView has laid out, not every adapter item. Each entry
     * is the title, a space and the status, trimmed; an empty status gives just the title, so
     * "Highlife Morning" + " " + "" becomes "Highlife Morning".
     */
    static List<String> rows(Activity activity) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            final View row = list.getChildAt(i);
            rows.add((((TextView) row.findViewById(R.id.row_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.row_status)).getText()).trim());
        }
        return rows;
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startListsThePlaylistUnderTheMusicControls() throws Exception {
        final Host host = new Host();
        // The activity class is loaded from the launch intent's component name, so the test
        // follows whatever the manifest declares.
        final Intent launch = host.app.getPackageManager()
                .getLaunchIntentForPackage(host.app.getPackageName());
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        host.runUntil(() -> !rows(activity).isEmpty());
        host.settle();

        final View screen = activity.getWindow().getDecorView();
        // 720×1280 px equals the 360×640 dp of the qualifiers at xhdpi's scale of 2.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        final Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== " + activity.getTitle());
        for (String row : rows(activity))
            System.out.println("row: " + row);
        System.out.println("title: " + text(activity, R.id.track_title));
        System.out.println("time: " + text(activity, R.id.time_current) + " / "
                + text(activity, R.id.time_total));
        System.out.println("play button shown: "
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE));

        // At start the playlist shows, but no track is selected.
        assertTrue(rows(activity).contains("Highlife Morning"));
        assertEquals("no track", text(activity, R.id.track_title));
    }
}

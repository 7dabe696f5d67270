/*
 * Tests that choosing a row's context menu item as ringtone (group 1), notification sound (group
 * 2) or alarm (group 3) either sets that default tone or refuses it. Each test starts from a
 * screen whose rows have appeared, with storage mounted and storage permission granted, and each
 * test undoes one of these conditions where it needs to. The `results` list holds the shared
 * state: a local broadcast receiver registered in `launch` appends each success or error action
 * from `SetRingtoneService` in the order received. Tests wait on the size of `results`, then read
 * the tone back from `RingtoneManager`.
 */
package com.aldatia.nigeriansong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm from the screen's context menu,
 * through the permission flows and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of the extras carried by the permission request intent; the tests append "NAMES" and
     * "RESULTS" to read the asked permissions and to write the answers.
     */
    private static final String PROMPT = "android.content.pm.extra.REQUEST_PERMISSIONS_";
    /**
     * Row indexes in the list: row 0 is the track copied from the app's assets, and row 3 is a
     * live stream that cannot become a tone.
     */
    private static final int EMBEDDED = 0;
    private static final int LIVE = 3;

    private Host host;
    private Audio454357 activity;
    /**
     * Filled by the receiver below, one action per broadcast; a count of N means N set attempts
     * have answered.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void launch() {
        host = new Host();
        // Storage is mounted and permission granted up front, so the default path reaches the
        // service; the refusal and prompt tests revoke one of these afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity = Robolectric.buildActivity(Audio454357.class).setup().get();
        // The context menu works on rows, so the test waits until the list shows at least one row
        // before any test chooses an item.
        host.runUntil(() -> !StartTest.rows(activity).isEmpty());
        host.settle();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        // Errors are collected alongside successes, so a failed set shows as ERROR in `results`
        // and an equality check fails on it.
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Chooses the context menu item of the group on the row, as the row's menu hands it on. */
    private void choose(int group, int row) {
        // The boolean result of `chooseContextItem` is ignored here; a missed item shows up later
        // as a wrong toast or an empty `results`.
        Host.chooseContextItem(activity, group, row);
        host.settle();
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package; the tests pass
        // MODE_ERRORED to withhold the grant and MODE_ALLOWED to give it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The screen's latest dialog, checked for its message. */
    private static AlertDialog dialog(String message) {
        // The cast fails if the latest dialog is not a support AlertDialog, and the assertion
        // fails if its message differs from the expected one.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message,
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private Uri tone(int type) {
        // The current system default for the tone type, or null when none has been set, as the
        // refusal test expects.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void eachToneIsSetToACopyOfTheEmbeddedTrack() throws Exception {
        final byte[] track = host.app.getAssets().open("audio/track1.mp3").readAllBytes();
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES,
                Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; ++i) {
            // `count` serves as both the menu group and the number of results expected after this
            // step. For i = 1 it chooses group 2, waits for two results, and checks
            // TYPE_NOTIFICATION against DIRECTORY_NOTIFICATIONS.
            final int count = i + 1;
            choose(count, EMBEDDED);
            host.runUntil(() -> results.size() == count);
            assertEquals(SetRingtoneService.RINGTONE_SET, results.get(i));

            // Robolectric's media store takes no file paths: the tone is the copy's file.
            final File copy = new File(tone(types[i]).getPath());
            // The copy must sit directly in the public folder matching its tone type and hold the
            // asset's exact bytes.
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]),
                    copy.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void liveStreamsMissingStorageAndNoPhoneAreRefusedWithTheirToasts() {
        // Each refusal changes one condition and reads its own toast before the next one is set
        // up.
        choose(2, LIVE);
        assertEquals("A live stream cannot be set as the notification sound.",
                ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, EMBEDDED);
        assertEquals("This device has no phone service for a ringtone.",
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, EMBEDDED);
        assertEquals("No storage is available to set the alarm sound.",
                ShadowToast.getTextOfLatestToast());

        // None of the three refusals may reach the service or change any default tone.
        assertTrue(results.isEmpty());
        assertNull(tone(RingtoneManager.TYPE_RINGTONE));
        assertNull(tone(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(tone(RingtoneManager.TYPE_ALARM));
    }

    /** The system's storage prompt, as the host starts it, answered with the result. */
    private void answerStoragePrompt(int result) {
        // Takes the prompt the screen started; it must use request code 1 and ask for storage
        // alone.
        final ShadowActivity.IntentForResult prompt =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, prompt.requestCode);
        assertArrayEquals(new String[]{STORAGE},
                prompt.intent.getStringArrayExtra(PROMPT + "NAMES"));
        // Replies in the shape of the system's permission screen: RESULT_OK with the asked names
        // and one grant result per name.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PROMPT + "NAMES", new String[]{STORAGE})
                .putExtra(PROMPT + "RESULTS", new int[]{result}));
        host.settle();
    }

    @Test
    public void deniedStorageSetsNothingAndTheNextAttemptAsksAgain() {
        // Storage is revoked so that choosing the item must go through the prompt.
        shadowOf(host.app).denyPermissions(STORAGE);
        choose(1, EMBEDDED);
        answerStoragePrompt(PackageManager.PERMISSION_DENIED);
        assertTrue(results.isEmpty());
        assertNull(tone(RingtoneManager.TYPE_RINGTONE));

        // Once denied, the next attempt explains first, then asks again; granted this time,
        // the tone is set for the track it was asked for.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, EMBEDDED);
        dialog("Storage access is needed to save the sound.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The shadow's grant is set to match the answer given in the prompt's result.
        shadowOf(host.app).grantPermissions(STORAGE);
        answerStoragePrompt(PackageManager.PERMISSION_GRANTED);
        host.runUntil(() -> results.size() == 1);
        // The ringtone now points to an existing file.
        assertTrue(new File(tone(RingtoneManager.TYPE_RINGTONE).getPath()).isFile());
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensTheSettingsPageAndComesBack() {
        // With the app-op errored, the app lacks write-settings, and the choice opens the confirm
        // dialog rather than setting the tone.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(2, EMBEDDED);
        dialog("Permission to modify system settings is needed to set the sound.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        final ShadowActivity.IntentForResult page =
                shadowOf(activity).getNextStartedActivityForResult();
        // The settings page is opened for this package alone, under request code 50, and nothing
        // is set while it is open.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), page.intent.getDataString());
        assertEquals(50, page.requestCode);
        assertTrue(results.isEmpty());

        // Back from the page with the grant, under code 50: the notification sound is set.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The reply has no data; only the request code of the page and the now-allowed app-op
        // remain for the screen to act on.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        host.runUntil(() -> results.size() == 1);
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0));
        assertNotNull(tone(RingtoneManager.TYPE_NOTIFICATION));
    }
}

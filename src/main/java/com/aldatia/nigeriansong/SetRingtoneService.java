/*
 * Copies one track into the public folder for its tone type on external storage and makes the copy
 * the device default for that type. onHandleIntent reads the track, asset folder and tone type
 * from the intent and calls setTone. setTone picks the folder and media store flag, copies the
 * bytes from open into the new file, registers the file through register, and sets the result as
 * the default. Any exception on the way ends in an ERROR broadcast instead of RINGTONE_SET, and
 * neither broadcast carries extras.
 */
package com.aldatia.nigeriansong;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies one track to the device's shared storage, in the public folder of the tone type, and
 * makes the copy the default ringtone, notification sound or alarm. The outcome is broadcast
 * locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.aldatia.nigeriansong.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.aldatia.nigeriansong.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.aldatia.nigeriansong.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.aldatia.nigeriansong.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.aldatia.nigeriansong.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after setTone returns, so any exception,
        // including one from a missing track extra, is reported as an error.
        String action = ERROR;
        try {
            setTone(item, folder, type);
            action = RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setTone(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        final String flag;
        // Example: TYPE_ALARM picks the alarms folder and IS_ALARM. A type other than notification
        // or alarm uses the ringtone folder and flag, while the type itself is still passed on
        // unchanged when the default is set.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked; if the folder cannot be made, opening the output file throws
        // and the service reports ERROR.
        dir.mkdirs();
        // The file takes the last segment of the track's URI, e.g. song.mp3 from a/b/song.mp3, and
        // a file of that name already there is overwritten.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final File file = new File(dir, name);

        // The copy is finished before it is registered, so the media store entry points at a
        // complete file.
        copy(open(item, folder), file);
        Uri uri = register(file, item.title, flag);
        // Where the media store takes no file paths, the file itself is the tone.
        if (null == uri)
            uri = Uri.fromFile(file);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * The copy's media store entry, found by its path or else made with the tone type's flag;
     * null where the media store refuses paths.
     */
    private Uri register(File file, String title, String flag) {
        final Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(flag, true);
        // An existing entry with this path is looked for first, so a repeated call updates its
        // flag instead of adding a second row.
        try (Cursor cursor = getContentResolver().query(media,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path}, null)) {
            if (null != cursor && cursor.moveToFirst()) {
                final Uri uri = ContentUris.withAppendedId(media, cursor.getLong(0));
                getContentResolver().update(uri, values, null, null);
                return uri;
            }
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, title);
            // The MIME type is guessed from the file name's extension and is null when the
            // extension is not known.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    URLConnection.guessContentTypeFromName(file.getName()));
            return getContentResolver().insert(media, values);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * An embedded track is an asset under the audio folder; another track is read from the file
     * the audio cache holds for it, or else from its URI.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isEmbedded()) {
            String path = item.uri;
            // Example: folder songs and uri a.mp3 open the asset songs/a.mp3; a null or empty
            // folder opens the uri as given.
            if (null != folder && !"".equals(folder))
                path = folder + "/" + path;
            return getAssets().open(path);
        }
        // The cache map is looked up by its data file name; when none is loaded or the track is
        // not in it, the track is read from its URL.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (null != cacheMap && cacheMap.isCached(item.uri))
            return new FileInputStream(cacheMap.getPath(item.uri));
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File to) throws IOException {
        // Both streams are closed when the copy ends or fails, so copy owns the input stream it is
        // given.
        try (InputStream from = in; OutputStream out = new FileOutputStream(to)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
    }
}

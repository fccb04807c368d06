/*
 * Copies one track's audio to public storage and makes it a system default sound, reporting the
 * result only by a local broadcast. onHandleIntent takes the audio from the item: an asset,
 * optionally under a folder, or a URL. It chooses the Alarms, Notifications or Ringtones folder by
 * type and writes the copy through copy(). It then updates the MediaStore row that already has
 * this path, or inserts a new one, and passes that row's URI to RingtoneManager. IntentService
 * runs one intent at a time on its worker thread, so two requests never copy at once.
 */
package com.obvavik.samiyusuf;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound, on the IntentService worker thread: copies
 * its audio (the bundled asset, or the remote file) into the matching public folder, registers the copy in
 * MediaStore and makes it the default, then LocalBroadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.obvavik.samiyusuf.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.obvavik.samiyusuf.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.obvavik.samiyusuf.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action stays ERROR unless the last step is reached, so any exception along the way
        // reports failure.
        String action = BROADCAST_ERROR;
        // This stays null until the target is known, so the catch deletes only a file that this
        // call began writing.
        File file = null;
        try {
            // Asset names take the folder as a prefix: folder Audio338477/playlist_2 with url
            // track1.wav opens Audio338477/playlist_2/track1.wav, and a null or empty folder opens
            // url alone.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The copy is named after the URL's last segment, e.g. track2.wav for
            // .../tracks/track2.wav, so setting the same track again overwrites the earlier copy.
            file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            copy(in, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An unknown extension gives no MIME type, and the column is then left out.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            if (mime != null)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // For each of the three known types exactly one of these flags is true, and IS_MUSIC
            // is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before under the same name keeps its row, which is updated.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            // Looks up a row whose DATA is this path; a null cursor is treated as no row.
            Cursor row = getContentResolver().query(table, new String[] {BaseColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()}, null);
            if (row != null) {
                if (row.moveToFirst())
                    uri = ContentUris.withAppendedId(table, row.getLong(0));
                row.close();
            }
            if (uri != null)
                getContentResolver().update(uri, values, null, null);
            else
                uri = getContentResolver().insert(table, values);
            // A failed insert is thrown into the catch, which removes the copy and leaves the
            // ERROR broadcast.
            if (uri == null)
                throw new IOException("MediaStore did not take " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null)
                file.delete();
        }
        // The broadcast is sent on every path after the work ends, so each intent gets exactly one
        // answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private static void copy(InputStream in, File to) throws IOException {
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 (or 0). Both streams are closed even when a read or
                // write fails, the input last.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

/*
 * Runs SetRingtoneService's onHandleIntent for one AudioItem at a time, then checks four things:
 * the copied file in the public alarms or notifications directory, the row the content resolver
 * records, the default URI RingtoneManager reports, and the local broadcast. The first test copies
 * a bundled asset, then sets it again with a cursor that reports an existing row, which covers the
 * update path. The second downloads from a local HTTP server, then checks that a missing file
 * leaves the default and writes nothing. setAs registers its receiver only around each run.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Robolectric's fake MediaStore acts as for apps targeting sdk 30+, which may not give a file path. This app
     * targets 28, where MediaStore takes the path; without the fake the resolver records the rows it is given.
     */
    @Before
    public void legacyMediaStore() {
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared between runs and cleared by each setAs call.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    /** Runs the service for one item as the app's screens start it; returns the broadcasts it sent. */
    private List<String> setAs(AudioItem item, String folder, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The extra keys are written out as literal strings here.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_TYPE", type);
        broadcasts.clear();
        // onHandleIntent runs on the test thread, so the service's work is done when it returns;
        // idling the main looper then delivers its broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Returns the field itself, so the next setAs call also empties a list obtained earlier.
        return broadcasts;
    }

    @Test
    public void bundledAssetBecomesTheDefaultAlarmSound() throws Exception {
        List<String> sent = setAs(new AudioItem("track1.wav", "Track one", "", AudioItem.TrackType.ASSET),
                "Audio338448/playlist_4", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, sent.get(0));
        // The copy keeps the asset's file name inside the public alarms directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav");
        InputStream asset = app.getAssets().open("Audio338448/playlist_4/track1.wav");
        // The asset stream's available() stands in for its full length here.
        assertEquals(asset.available(), copy.length());
        asset.close();
        // The first recorded insert; the second run below must not add another.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The default alarm must point at a row under the external audio content URI.
        assertTrue(alarm.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));

        // Set again while MediaStore holds the copy as row 7: that row is updated and becomes the default.
        shadowOf(app.getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public long getLong(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        });
        setAs(new AudioItem("track1.wav", "Track one", "", AudioItem.TrackType.ASSET),
                "Audio338448/playlist_4", RingtoneManager.TYPE_ALARM);
        // Still one insert, because the second run updated row 7 instead of inserting a new row.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        // The expected default is EXTERNAL_CONTENT_URI with /7 appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteAudioIsDownloaded_missingAudioGivesErrorAndKeepsTheDefault() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Sends exactly three bytes with a matching length, then closes the exchange.
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write(new byte[] {1, 2, 3});
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        try {
            // A remote item is passed with a null folder.
            List<String> sent = setAs(new AudioItem(base + "/tone.mp3", "Tone", "", AudioItem.TrackType.REMOTE),
                    null, RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, sent.get(0));
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "tone.mp3").toPath()));
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);

            // No context covers /missing.mp3, so the server answers with a 404.
            sent = setAs(new AudioItem(base + "/missing.mp3", "Gone", "", AudioItem.TrackType.REMOTE),
                    null, RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(SetRingtoneService.BROADCAST_ERROR, sent.get(0));
            // After the failed run, the notification default must still be the URI it was before.
            assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
            assertFalse(new File(dir, "missing.mp3").exists());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}

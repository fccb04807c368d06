/*
 * Reads the title, artist, album and year tags of the URL in urls[0] with MediaMetadataRetriever
 * on the AsyncTask background thread. It then hands the TrackDetails, or null, to the listener on
 * the UI thread.
 */
package com.obvavik.samiyusuf;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, run with execute(url).
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read is reported as null, the same as a file that
            // has no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object details) {
        listener.onTrackInfo((TrackDetails) details);
    }
}

/*
 * Reads a bundled audio file's tags in the background and hands TrackDetails to the listener, or
 * null when reading fails.
 */
package com.obvavik.samiyusuf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, run with execute(getAssets().openFd(path)); closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset sits inside the package file, so the retriever gets its descriptor
            // together with the asset's offset and length.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Both run after success and after failure; errors while closing them are dropped.
            try {
                retriever.release();
                fds[0].close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object details) {
        listener.onTrackInfo((TrackDetails) details);
    }
}

package com.obvavik.samiyusuf;

import android.os.AsyncTask;

/**
 * A track-info lookup. The screens keep whichever one runs in one raw field so they can cancel it; each
 * subclass reports to its listener from onPostExecute, on the UI thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}

package com.albelia.ringtonesminionoffline;

import android.os.AsyncTask;

/**
 * A background task for track information that reports to one completion target on the main
 * thread: a Listener, a TrackInfoCallback, a Callback or a Runnable.
 */
public abstract class AsyncLoader2<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        /**
         * @param result the stream status, DownloadResult.empty() for a tag lookup, or null when
         *               the lookup failed
         */
        void onResult(DownloadResult result);
    }

    public interface Callback {
        void onLoadComplete(String title, String album, String artist, String year);

        void onLoadCancelled();
    }

    final Listener listener;
    final TrackInfoCallback trackInfoCallback;
    final Callback callback;
    final Runnable runnable;
    private volatile R result;

    protected AsyncLoader2(Listener listener) {
        this(listener, null, null, null);
    }

    protected AsyncLoader2(TrackInfoCallback trackInfoCallback) {
        this(null, trackInfoCallback, null, null);
    }

    protected AsyncLoader2(Callback callback) {
        this(null, null, callback, null);
    }

    protected AsyncLoader2(Runnable runnable) {
        this(null, null, null, runnable);
    }

    private AsyncLoader2(Listener listener, TrackInfoCallback trackInfoCallback, Callback callback,
                         Runnable runnable) {
        this.listener = listener;
        this.trackInfoCallback = trackInfoCallback;
        this.callback = callback;
        this.runnable = runnable;
    }

    /**
     * The result of doInBackground, or null before completion and on failure.
     */
    public R getResult() {
        return result;
    }

    /**
     * The value a Listener receives for this task's result.
     */
    protected abstract DownloadResult toDownloadResult(R result);

    @Override
    protected void onPostExecute(R result) {
        this.result = result;
        TrackInfo info = result instanceof TrackInfo ? (TrackInfo) result : null;
        if (runnable != null) {
            runnable.run();
        }
        if (listener != null) {
            listener.onResult(toDownloadResult(result));
        }
        if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(info);
        }
        if (callback != null) {
            if (info != null) {
                callback.onLoadComplete(info.title, info.album, info.artist, info.year);
            } else {
                callback.onLoadComplete(null, null, null, null);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onLoadCancelled();
        }
    }
}

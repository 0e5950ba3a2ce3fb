/*
 * Runs in the background: it opens the URL given as the first parameter with an empty header map
 * and reads the tags through AssetTrackInfoLoader.readTrackInfo. Any exception yields null.
 */
package com.albelia.ringtonesminionoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file with MediaMetadataRetriever.
 */
public class UrlTrackInfoLoader extends AsyncLoader2<String, TrackInfo> {

    /**
     * The four constructors only pass the different listener kinds on to AsyncLoader2.
     */
    public UrlTrackInfoLoader(AsyncLoader2.Listener listener) {
        super(listener);
    }

    public UrlTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    public UrlTrackInfoLoader(AsyncLoader2.Callback callback) {
        super(callback);
    }

    public UrlTrackInfoLoader(Runnable runnable) {
        super(runnable);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetTrackInfoLoader.readTrackInfo(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // Release errors are swallowed so they cannot replace the result or the null already
            // being returned.
            try {
                retriever.release();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    protected DownloadResult toDownloadResult(TrackInfo result) {
        // Listeners show anything but the empty record as stream statistics.
        return DownloadResult.empty();
    }
}

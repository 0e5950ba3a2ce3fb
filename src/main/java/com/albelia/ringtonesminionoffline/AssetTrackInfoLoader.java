package com.albelia.ringtonesminionoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file with MediaMetadataRetriever.
 */
public class AssetTrackInfoLoader extends AsyncLoader2<AssetFileDescriptor, TrackInfo> {

    public AssetTrackInfoLoader(AsyncLoader2.Listener listener) {
        super(listener);
    }

    public AssetTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetTrackInfoLoader(AsyncLoader2.Callback callback) {
        super(callback);
    }

    public AssetTrackInfoLoader(Runnable runnable) {
        super(runnable);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; further arguments are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's bytes inside the larger file that holds it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // Close and release errors are swallowed so they cannot replace the result already
            // being returned.
            try {
                afd.close();
            } catch (Exception e) {
                // ignored
            }
            try {
                retriever.release();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Reads title, artist, album and year (or else the date) from a prepared retriever.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }

    @Override
    protected DownloadResult toDownloadResult(TrackInfo result) {
        // Listeners show anything but the empty record as stream statistics.
        return DownloadResult.empty();
    }
}

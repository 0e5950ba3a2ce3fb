package com.albelia.ringtonesminionoffline;

/**
 * Receives the tags of a track on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * @param info the tags read, or null when none could be read
     */
    void onTrackInfo(TrackInfo info);
}

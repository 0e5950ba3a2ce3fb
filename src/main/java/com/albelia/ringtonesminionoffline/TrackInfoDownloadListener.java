/*
 * Passes track-info download outcomes to Audio325349: a result goes to showTrackInfo with the
 * stored item, and a format or fetch error records the failing url in lastBadHtml.
 */
package com.albelia.ringtonesminionoffline;

final class TrackInfoDownloadListener implements TrackInfoLookup.DownloadListenerCallback {

    final Audio325349 audio;

    final AudioItem item;

    TrackInfoDownloadListener(final Audio325349 paramAudio, final AudioItem paramItem) {
        audio = paramAudio;
        item = paramItem;
    }

    @Override
    public final void onResult(final DownloadResult result) {

        // The item captured at construction ties the result to the track it was requested for.
        audio.showTrackInfo(item, result);

    }

    @Override
    public final void onDownloadError(final String url, final int code) {
        // Both error codes record the url in lastBadHtml; every other code is ignored.
        switch (code) {
            case TrackInfoLookup.ERROR_FORMAT:
                // fall through
            case TrackInfoLookup.ERROR_FETCH:
                audio.lastBadHtml = url;

            default:
                break;
        }
    }

}

package com.albelia.ringtonesminionoffline;

final class TrackInfoDownloadListener implements TrackInfoLookup.DownloadListenerCallback {

    final Audio325349 audio;

    final AudioItem item;

    TrackInfoDownloadListener(final Audio325349 paramAudio, final AudioItem paramItem) {
        audio = paramAudio;
        item = paramItem;
    }

    @Override
    public final void onResult(final DownloadResult responseCode) {

        audio.showTrackInfo(item, responseCode);

    }

    @Override
    public final void onDownloadError(final String id, final int responseCode) {
        // Codes -3 and -1 both record the id in lastBadHtml; every other code is ignored.
        switch (responseCode) {
            case TrackInfoLookup.ERROR_FORMAT:
                // fall through
            case TrackInfoLookup.ERROR_FETCH:
                audio.lastBadHtml = id;

            default:
                break;
        }
    }

}

/*
 * Closes dialog 3, clears trackInfoTask and pendingItem, and opens dialog 2 with only the item's
 * title and description, setting every other track-info field to an empty string, which matches
 * TrackInfoLoadedCallback given a null info.
 */
package com.albelia.ringtonesminionoffline;

final class TrackInfoResetRunnable implements Runnable {

    final Audio325349 audio;

    final AudioItem item;

    TrackInfoResetRunnable(final Audio325349 paramAudio, final AudioItem paramItem) {
        audio = paramAudio;
        item = paramItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}

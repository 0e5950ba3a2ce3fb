/*
 * Runs when track info arrives: it closes dialog 3, clears trackInfoTask and pendingItem, fills
 * Audio325349's track-info fields from the item and the info, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.albelia.ringtonesminionoffline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio325349 audio;

    final AudioItem item;

    TrackInfoLoadedCallback(final Audio325349 paramAudio, final AudioItem paramItem) {
        audio = paramAudio;
        item = paramItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo musicInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if (musicInfo != null) {
            audio.trackInfoArtist = musicInfo.artist;
            audio.trackInfoAlbum = musicInfo.album;
            audio.trackInfoYear = musicInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position starts at 0 for each newly shown track.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}

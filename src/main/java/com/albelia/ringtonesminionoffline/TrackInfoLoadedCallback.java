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
        Audio325349.clearTrackInfoFields(audio);
        audio.trackInfoTitle = item.title;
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
        Audio325349.refreshTrackInfoText(audio);
        audio.showingTrackInfo = true;
        Audio325349.hideProgressIndicator(audio);
        audio.showDialog(2);
    }
}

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
        Audio325349.clearTrackInfoFields(audio);
        Audio325349.hideProgressIndicator(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio325349.refreshTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}

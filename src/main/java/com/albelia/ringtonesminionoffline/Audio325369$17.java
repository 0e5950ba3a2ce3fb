package com.albelia.ringtonesminionoffline;

final class Audio325369$17 implements TrackInfoCallback {
	final Audio325369 outer;
	final AudioItem item;

	Audio325369$17(Audio325369 audio325369, AudioItem audioItem) {
		outer = audio325369;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio325369.DIALOG_GETTING_TRACK_INFO);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with blank artist, album and year. Title and
		// description always come from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(Audio325369.DIALOG_TRACK_INFO);
	}
}

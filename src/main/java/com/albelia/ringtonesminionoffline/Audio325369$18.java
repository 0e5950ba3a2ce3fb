package com.albelia.ringtonesminionoffline;

final class Audio325369$18 implements Runnable {
	final Audio325369 outer;
	final AudioItem item;

	Audio325369$18(Audio325369 audio325369, AudioItem audioItem) {
		outer = audio325369;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Opens the same dialog 2 as a successful lookup, but only the item's title and
		// description are filled in.
		outer.removeDialog(Audio325369.DIALOG_GETTING_TRACK_INFO);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio325369.DIALOG_TRACK_INFO);
	}
}

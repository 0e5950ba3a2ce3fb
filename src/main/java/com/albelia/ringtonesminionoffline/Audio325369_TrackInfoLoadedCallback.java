/*
 * Applies a finished tag lookup for one item: removes DIALOG_GETTING_TRACK_INFO, clears
 * trackInfoTask and trackInfoItem so no lookup stays pending, fills the trackInfo fields, resets
 * the scroll to 0 and sets showingTrackInfo, calling showDialog(DIALOG_TRACK_INFO) only after
 * everything is set.
 */
package com.albelia.ringtonesminionoffline;

final class Audio325369_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio325369 owner;
	final AudioItem item;

	Audio325369_TrackInfoLoadedCallback(Audio325369 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio325369.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with blank artist, album and year. Title and
		// description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blank on this path whether or not a result arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(Audio325369.DIALOG_TRACK_INFO);
	}
}

/*
 * Handles a finished track info lookup on the owner activity. It removes the progress dialog,
 * clears infoTask and pendingItem, and copies the title and description from the item. It also
 * copies artist, album and year from the lookup, or blanks them when it is null, then shows
 * DIALOG_TRACK_INFO from the top.
 */
package com.albelia.ringtonesminionoffline;

/**
 * Fills the track info fields from a lookup result and shows DIALOG_TRACK_INFO after removing
 * DIALOG_GETTING_TRACK_INFO.
 */
final class Audio325343_TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio325343 owner;
	private final AudioItem item;
	
	Audio325343_TrackInfoLoadedCallback(final Audio325343 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(Audio325343.DIALOG_GETTING_TRACK_INFO);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(Audio325343.DIALOG_TRACK_INFO);
	}

}

package com.albelia.ringtonesminionoffline;

/**
 * Fills the track info fields from a lookup result and shows DIALOG_TRACK_INFO after removing
 * DIALOG_GETTING_TRACK_INFO.
 */
final class Audio325343$17 implements TrackInfoCallback {

	private final Audio325343 owner;
	private final AudioItem ai;
	
	Audio325343$17(final Audio325343 owner, final AudioItem ai) {
		this.owner = owner;
		this.ai = ai;
	}
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		this.owner.removeDialog(Audio325343.DIALOG_GETTING_TRACK_INFO);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = ai.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if(ti != null) {
			this.owner.trackInfoArtist = ti.artist;
			this.owner.trackInfoAlbum = ti.album;
			this.owner.trackInfoYear = ti.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = ai.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(Audio325343.DIALOG_TRACK_INFO);
	}

}

/*
 * Closes the lookup without tags: after removing DIALOG_GETTING_TRACK_INFO it clears infoTask and
 * pendingItem so nothing stays marked as pending, then sets every trackInfo field, the scroll
 * position to 0 and showingTrackInfo, opening DIALOG_TRACK_INFO only after that.
 */
package com.albelia.ringtonesminionoffline;

/**
 * Shows the track info dialog with only the item's title and description; the other fields stay
 * blank.
 */
final class Audio325343_TrackInfoResetRunnable implements Runnable {

	private final Audio325343 owner;
	private final AudioItem item;
	
	Audio325343_TrackInfoResetRunnable(final Audio325343 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(Audio325343.DIALOG_GETTING_TRACK_INFO);
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio325343.DIALOG_TRACK_INFO);
	}

}

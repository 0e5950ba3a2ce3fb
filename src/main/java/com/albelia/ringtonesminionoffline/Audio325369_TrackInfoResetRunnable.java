/*
 * Closes the progress dialog, clears the owner's pending lookup task and item, and opens the
 * track-info dialog with only this item's title and description, leaving artist, album, year and
 * stream status blank.
 */
package com.albelia.ringtonesminionoffline;

final class Audio325369_TrackInfoResetRunnable implements Runnable {
	final Audio325369 owner;
	final AudioItem item;

	Audio325369_TrackInfoResetRunnable(Audio325369 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio325369.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// A fresh dialog starts with zero scroll offset.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio325369.DIALOG_TRACK_INFO);
	}
}

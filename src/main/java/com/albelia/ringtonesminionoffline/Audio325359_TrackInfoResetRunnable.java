/*
 * Opens dialog 2 the same way as the loaded callback but without looked-up tags: removes dialog 3,
 * clears pendingTask and pendingItem, takes only title and description from the item, blanks the
 * rest and scrolls to the top.
 */
package com.albelia.ringtonesminionoffline;

final class Audio325359_TrackInfoResetRunnable implements Runnable
{
	final Audio325359 owner;
	final AudioItem item;

	Audio325359_TrackInfoResetRunnable(Audio325359 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}

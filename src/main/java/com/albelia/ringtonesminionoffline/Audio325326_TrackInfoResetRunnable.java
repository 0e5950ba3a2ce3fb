/*
 * Clears the owner's pending track-info lookup and removes the progress dialog. It then shows the
 * track-info dialog with only the item's title and description, leaving the other fields blank and
 * the scroll position reset.
 */
package com.albelia.ringtonesminionoffline;

final class Audio325326_TrackInfoResetRunnable
implements Runnable
{
	final Audio325326 owner;
	final AudioItem item;

	Audio325326_TrackInfoResetRunnable(Audio325326 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio325326.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio325326.DIALOG_TRACK_INFO);
	}
}

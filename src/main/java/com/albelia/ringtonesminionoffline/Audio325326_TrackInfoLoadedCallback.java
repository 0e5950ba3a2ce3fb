/*
 * Applies a finished tag lookup for one item to its owner: removes DIALOG_GETTING_TRACK_INFO,
 * clears trackInfoTask and pendingTrackInfoItem, fills every trackInfo field, scrolls back to the
 * top and sets showingTrackInfo before calling showDialog(DIALOG_TRACK_INFO) last.
 */
package com.albelia.ringtonesminionoffline;

final class Audio325326_TrackInfoLoadedCallback
implements TrackInfoCallback
{
	final Audio325326 owner;
	final AudioItem item;

	Audio325326_TrackInfoLoadedCallback(Audio325326 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio325326.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blank; title and description always come
		// from the item.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path, with or without a result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(Audio325326.DIALOG_TRACK_INFO);
	}
}

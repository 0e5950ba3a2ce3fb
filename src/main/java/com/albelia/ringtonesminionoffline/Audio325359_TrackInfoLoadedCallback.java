/*
 * Applies a finished lookup for one item: removes dialog 3, clears pendingTask and pendingItem,
 * takes title and description from the item and artist, album and year from trackInfo, blanks
 * shoutcast, scrolls to the top, and opens dialog 2 last.
 */
package com.albelia.ringtonesminionoffline;

final class Audio325359_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio325359 owner;
	final AudioItem item;

	Audio325359_TrackInfoLoadedCallback(Audio325359 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks the three looked-up fields.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}

package com.albelia.ringtonesminionoffline;

final class Audio325326$17
implements TrackInfoCallback
{
	final Audio325326 owner;
	final AudioItem item;

	Audio325326$17(Audio325326 audio325326, AudioItem audioitem)
	{
		owner = audio325326;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(Audio325326.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blank; title and description always come
		// from the item.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(Audio325326.DIALOG_TRACK_INFO);
	}
}

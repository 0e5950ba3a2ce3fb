package com.albelia.ringtonesminionoffline;

final class Audio325326$16
implements TrackInfoLookup.DownloadListenerCallback
{
	final Audio325326 owner;
	final AudioItem item;

	Audio325326$16(Audio325326 audio325326, AudioItem audioitem)
	{
		owner = audio325326;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		owner.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
		if(i != TrackInfoLookup.ERROR_FORMAT && i != TrackInfoLookup.ERROR_FETCH)
		{
			return;
		}
		owner.lastBadHtml = s;
	}
}

package com.albelia.ringtonesminionoffline;

final class Audio325326_TrackInfoDownloadListener
implements TrackInfoLookup.DownloadListenerCallback
{
	final Audio325326 owner;
	final AudioItem item;

	Audio325326_TrackInfoDownloadListener(Audio325326 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int code)
	{
		// Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
		if(code != TrackInfoLookup.ERROR_FORMAT && code != TrackInfoLookup.ERROR_FETCH)
		{
			return;
		}
		owner.lastBadHtml = url;
	}
}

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
		// Only a failed fetch or an unreadable status page records the stream URL in lastBadHtml.
		if(code != TrackInfoLookup.ERROR_FORMAT && code != TrackInfoLookup.ERROR_FETCH)
		{
			return;
		}
		owner.lastBadHtml = url;
	}
}

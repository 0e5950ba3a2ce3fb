/*
 * Ties one AudioItem to its track info download: a result goes to owner.showTrackInfo together
 * with that item, and certain failures keep the URL in owner.lastBadHtml.
 */
package com.albelia.ringtonesminionoffline;

final class Audio325359_TrackInfoDownloadListener implements TrackInfoLookup.DownloadListenerCallback
{
	final Audio325359 owner;
	final AudioItem item;

	Audio325359_TrackInfoDownloadListener(Audio325359 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onDownloadError(String url, int code)
	{
		// Only ERROR_FORMAT and ERROR_FETCH record the URL; any other code is ignored.
		if ((code != TrackInfoLookup.ERROR_FORMAT) && (code != TrackInfoLookup.ERROR_FETCH))
			return;
		this.owner.lastBadHtml = url;
	}
}

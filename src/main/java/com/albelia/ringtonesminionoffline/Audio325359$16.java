package com.albelia.ringtonesminionoffline;

final class Audio325359$16 implements TrackInfoLookup.DownloadListenerCallback
{
	final Audio325359 owner;
	final AudioItem item;

	Audio325359$16(Audio325359 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult trackData)
	{
		this.owner.showTrackInfo(this.item, trackData);
	}

	@Override
	public final void onDownloadError(String html, int code)
	{
		// Only codes -3 and -1 record the HTML; any other code is ignored.
		if ((code != TrackInfoLookup.ERROR_FORMAT) && (code != TrackInfoLookup.ERROR_FETCH))
			return;
		this.owner.lastBadHtml = html;
	}
}

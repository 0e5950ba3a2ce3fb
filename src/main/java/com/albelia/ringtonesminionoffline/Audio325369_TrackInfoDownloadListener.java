package com.albelia.ringtonesminionoffline;

final class Audio325369_TrackInfoDownloadListener implements TrackInfoLookup.DownloadListenerCallback {
	final Audio325369 owner;
	final AudioItem item;

	Audio325369_TrackInfoDownloadListener(Audio325369 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String url, int code) {
		switch (code) {
		// A fetch or format error records the URL, so it is not looked up again.
		case TrackInfoLookup.ERROR_FORMAT:
		case TrackInfoLookup.ERROR_FETCH:
			owner.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
}

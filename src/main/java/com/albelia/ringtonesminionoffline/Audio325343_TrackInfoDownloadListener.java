package com.albelia.ringtonesminionoffline;

/**
 * Download callback for one item's track info. Results go to showTrackInfo.
 */
final class Audio325343_TrackInfoDownloadListener implements TrackInfoLookup.DownloadListenerCallback {

	private final Audio325343 owner;
	private final AudioItem item; 
	
	Audio325343_TrackInfoDownloadListener(Audio325343 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}
	@Override
	public final void onDownloadError(String url, int code) {
		// Only ERROR_FORMAT and ERROR_FETCH keep url in lastBadHtml; other failures are ignored.
		if(code == TrackInfoLookup.ERROR_FORMAT || code == TrackInfoLookup.ERROR_FETCH) {
			this.owner.lastBadHtml = url;
		}
	}
	
}

package com.albelia.ringtonesminionoffline;

/**
 * Download callback for one item's track info. Results go to handleTrackInfoResult.
 */
final class Audio325343$16 implements TrackInfoLookup.DownloadListenerCallback {

	private final Audio325343 owner;
	private final AudioItem ai; 
	
	Audio325343$16(Audio325343 owner, AudioItem ai) {
		this.owner = owner;
		this.ai = ai;
	}
	@Override
	public final void onResult(DownloadResult res) {
		this.owner.showTrackInfo(this.ai, res);
	}
	@Override
	public final void onDownloadError(String eData, int eCode) {
		// Only ERROR_FORMAT and ERROR_FETCH keep eData in lastBadHtml; other failures are ignored.
		if(eCode == TrackInfoLookup.ERROR_FORMAT || eCode == TrackInfoLookup.ERROR_FETCH) {
			this.owner.lastBadHtml = eData;
		}
	}
	
}

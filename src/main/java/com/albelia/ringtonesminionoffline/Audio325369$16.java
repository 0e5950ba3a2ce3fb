package com.albelia.ringtonesminionoffline;

final class Audio325369$16 implements TrackInfoLookup.DownloadListenerCallback {
	final Audio325369 outer;
	final AudioItem item;

	Audio325369$16(Audio325369 audio325369, AudioItem audioItem) {
		outer = audio325369;
		item = audioItem;
	}

	@Override
	public final void onDownloadError(String directToLocalUrl, int ringType) {
		switch (ringType) {
		// Types -3 and -1 store the given URL in outer.lastBadHtml. All other types are ignored.
		case TrackInfoLookup.ERROR_FORMAT:
		case TrackInfoLookup.ERROR_FETCH:
			outer.lastBadHtml = directToLocalUrl;
			break;
		}
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		outer.showTrackInfo(item, downloadResult);
	}
}

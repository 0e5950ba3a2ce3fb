package com.albelia.ringtonesminionoffline;

import android.widget.Toast;

final class Audio325369$19 implements Runnable {
	final Audio325369 outer;

	Audio325369$19(Audio325369 audio325369) {
		outer = audio325369;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast. No track-info dialog opens here.
		outer.removeDialog(Audio325369.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

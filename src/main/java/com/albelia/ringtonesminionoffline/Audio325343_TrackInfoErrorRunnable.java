package com.albelia.ringtonesminionoffline;

import android.widget.Toast;

/**
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long toast saying track info could not be fetched.
 */
final class Audio325343_TrackInfoErrorRunnable implements Runnable {

	private final Audio325343 owner;
	
	Audio325343_TrackInfoErrorRunnable(final Audio325343 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(Audio325343.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.owner, 
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

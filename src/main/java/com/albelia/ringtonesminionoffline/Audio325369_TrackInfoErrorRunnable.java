/*
 * Closes the track-info progress dialog on the owner screen and shows a long toast saying the
 * track info could not be read.
 */
package com.albelia.ringtonesminionoffline;

import android.widget.Toast;

final class Audio325369_TrackInfoErrorRunnable implements Runnable {
	final Audio325369 owner;

	Audio325369_TrackInfoErrorRunnable(Audio325369 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio325369.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

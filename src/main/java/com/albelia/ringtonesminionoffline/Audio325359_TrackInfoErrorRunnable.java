/*
 * Handles a failed lookup: removes the owner's dialog 3 and shows a long toast with
 * R.string.unable_to_get_track_info; no dialog is opened.
 */
package com.albelia.ringtonesminionoffline;

import android.widget.Toast;

final class Audio325359_TrackInfoErrorRunnable implements Runnable
{
	final Audio325359 owner;

	Audio325359_TrackInfoErrorRunnable(Audio325359 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

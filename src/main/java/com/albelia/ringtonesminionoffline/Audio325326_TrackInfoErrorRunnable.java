/*
 * Handles a failed lookup: removes the owner's DIALOG_GETTING_TRACK_INFO and shows a long toast
 * with R.string.unable_to_get_track_info instead of a track info dialog.
 */
package com.albelia.ringtonesminionoffline;

import android.widget.Toast;

final class Audio325326_TrackInfoErrorRunnable
implements Runnable
{
	final Audio325326 owner;

	Audio325326_TrackInfoErrorRunnable(Audio325326 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio325326.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.albelia.ringtonesminionoffline;

import android.widget.Toast;

final class Audio325326$19
implements Runnable
{
	final Audio325326 owner;

	Audio325326$19(Audio325326 audio325326)
	{
		owner = audio325326;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 closes first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}

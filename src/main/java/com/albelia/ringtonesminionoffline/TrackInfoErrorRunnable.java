/*
 * Closes dialog 3 on Audio325349 and shows a long toast saying track info could not be got.
 */
package com.albelia.ringtonesminionoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio325349 audio;

    TrackInfoErrorRunnable(final Audio325349 paramAudio) {
        audio = paramAudio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

package com.albelia.ringtonesminionoffline;

import android.content.Context;

/**
 * Player preferences. The app has no setting for them, so tracks are always streamed.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

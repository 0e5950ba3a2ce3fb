package com.albelia.ringtonesminionoffline;

/**
 * How the player gets a track: streamed, or downloaded first. Sent as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}

package com.albelia.ringtonesminionoffline;

/**
 * Tags read from an audio file. Every field may be null.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    public TrackInfo() {
    }
}

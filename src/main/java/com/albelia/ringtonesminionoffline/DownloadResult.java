package com.albelia.ringtonesminionoffline;

/**
 * A SHOUTcast v1 status record, as read from a server's 7.html page.
 */
public final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Stream status: non-zero when the stream is online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one shared "no data" record; callers compare it by reference.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The current song title, never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}

package com.mivorio.dev331365.app1001184;

/**
 * DownloadResult holds the figures of a live stream's status page (Shoutcast v1 "/7.html"), in
 * the page's order: current listeners, stream status (0 offline, else online), peak listeners,
 * max listeners, unique listeners, bitrate (kbit/s) and the song playing.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The result that carries nothing; callers compare with it by identity.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The song playing, "" when the server names none. Never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}

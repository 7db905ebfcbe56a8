/*
 * Passes one track's finished download and its result to the owning Audio561065's showTrackInfo. A
 * failed download only records its url in lastBadHtml, and only for two error codes.
 */
package com.mivorio.dev331365.app1001184;

final class Audio561065_TrackDownloadListener
        implements Downloader.DownloadListener {
    /**
     * Kept so that the completed download is paired with the track that started it.
     */
    private final AudioItem track;
    private final Audio561065 outer;


    Audio561065_TrackDownloadListener(final Audio561065 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }


    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        outer.showTrackInfo(track, result);
    }


    @Override
    public final void onDownloadError(final String url, final int statusCode) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_NO_ANSWER store the url in lastBadHtml; every
        // other status report is ignored.
        if ((statusCode == Downloader.ERROR_NOT_STATUS_PAGE) || (statusCode == Downloader.ERROR_NO_ANSWER)) {
            outer.lastBadHtml = url;
        }
    }
}

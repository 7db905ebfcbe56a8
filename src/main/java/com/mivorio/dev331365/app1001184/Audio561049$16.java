package com.mivorio.dev331365.app1001184;

/**
 * Passes the download result to the activity's track info display; onDownloadError keeps nothing
 * for other status codes.
 */
final class Audio561049$16 implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio561049 activity;

    Audio561049$16(Audio561049 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onDownloadComplete(DownloadResult result) {
        this.activity.showTrackInfo(item, result);
    }

    @Override
    public void onDownloadError(String response, int statusCode) {
        // Keep the response text for status codes -3 and -1
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = response;
        }
    }
}

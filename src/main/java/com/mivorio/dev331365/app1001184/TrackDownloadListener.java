/*
 * Passes the outcome of a download for one AudioItem to its owner: a finished download goes to
 * showTrackInfo, and two error codes record the failing URL in lastBadHtml.
 */
package com.mivorio.dev331365.app1001184;

final class TrackDownloadListener implements Downloader.DownloadListener {

	final Audio561059 owner;
	final AudioItem item;

	TrackDownloadListener(Audio561059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int resultCode) {
		// keep the stream address passed with these result codes
		if ((resultCode == Downloader.ERROR_NOT_STATUS_PAGE)
				|| (resultCode == Downloader.ERROR_NO_ANSWER)) {
			// Any other error code leaves lastBadHtml as it was.
			owner.lastBadHtml = url;
		}
	}
}

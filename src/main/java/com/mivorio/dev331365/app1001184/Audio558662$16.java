package com.mivorio.dev331365.app1001184;

/**
 * Download listener that shows the track info of an audio item.
 */
final class Audio558662$16 implements Downloader.DownloadListener {
	final /* synthetic */ Audio558662 audio;

	final /* synthetic */ AudioItem item;

	Audio558662$16(Audio558662 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult response) {
		// The download result is passed unchanged together with the item that was requested.
		audio.showTrackInfo(item, response);
	}

	@Override
	public final void onDownloadError(String msg, int errorCode) {
		// Keep the message only for these two error codes
		if (errorCode == -3 ||
				errorCode == -1) {
			// For any other error code, lastBadHtml keeps its previous value.
			audio.lastBadHtml = msg;
		}
	}
}

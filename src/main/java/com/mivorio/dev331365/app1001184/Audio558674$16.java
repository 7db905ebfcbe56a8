package com.mivorio.dev331365.app1001184;

/**
 * Listener for a download started by Audio558674.
 */
final class Audio558674$16
		implements
			Downloader.DownloadListener {
	/**
	 * This listener passes the finished download to Audio558674 and keeps the status messages for
	 * some result codes.
	 */
	final Audio558674 audio;
	final AudioItem item;

	Audio558674$16(Audio558674 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		audio.presentBitmapDownload(item,
				result);
	}

	@Override
	public final void onDownloadError(String str, int i) {
		// Remember the message for the result codes -3 and -1
		if (i == -3 || i == -1) {
			// Messages for other result codes are ignored.
			audio.downloadMessage = str;
		}
	}
}

package com.mivorio.dev331365.app1001184;

final class Audio558677$16
	implements Downloader.DownloadListener
{
	final com.mivorio.dev331365.app1001184.Audio558677 audio;
	final AudioItem item;

	Audio558677$16(com.mivorio.dev331365.app1001184.Audio558677 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		// Completion is handed to Audio558677 together with the item this listener was made for.
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only codes -3 and -1 update the stored message; other codes are ignored.
		if (i == -3 || i == -1)
			audio.downloadStatusMessage = s;
	}
}

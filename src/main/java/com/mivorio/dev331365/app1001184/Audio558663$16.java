package com.mivorio.dev331365.app1001184;

final class Audio558663$16 implements Downloader.DownloadListener
{
	private final Audio558663 activity;
	private final AudioItem item;
	
	Audio558663$16(final Audio558663 activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(final DownloadResult result)
	{
		this.activity.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onDownloadError(final String error, final int errorType)
	{
		// The error message is kept only for error types -3 and -1. Any other type is dropped
		// without changing the activity.
		if (errorType != -3 && errorType != -1)
			return;
		this.activity.downloadErrorMessage = error;
	}
}

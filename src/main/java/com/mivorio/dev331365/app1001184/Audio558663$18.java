package com.mivorio.dev331365.app1001184;

final class Audio558663$18 implements Runnable
{
	private final Audio558663 activity;
	private final AudioItem item;
	
	Audio558663$18(final Audio558663 activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Fills in the same fields as the track-info callback, but with no track info, so only the
		// title and description are set.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoView();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoLoaded = true;
		this.activity.showDialog(2);
	}
}

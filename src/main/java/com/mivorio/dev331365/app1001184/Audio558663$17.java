package com.mivorio.dev331365.app1001184;

final class Audio558663$17 implements TrackInfoCallback
{
	private final Audio558663 activity;
	private final AudioItem item;
	
	Audio558663$17(final Audio558663 activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed first. When trackInfo is null, the artist, album and year are
		// blanked rather than left from the previous track.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoView();
		// Title and description always come from the item, never from trackInfo.
		this.activity.trackTitle = this.item.title;
		if (trackInfo != null)
		{
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoLoaded = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}

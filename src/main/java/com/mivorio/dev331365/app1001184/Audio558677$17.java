package com.mivorio.dev331365.app1001184;

final class Audio558677$17
	implements TrackInfoCallback
{
	final com.mivorio.dev331365.app1001184.Audio558677 audio;
	final AudioItem item;

	Audio558677$17(com.mivorio.dev331365.app1001184.Audio558677 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Missing track info leaves artist, album and genre empty. Title and description always come
	 * from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoView();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoGenre = trackinfo.genre;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// trackInfoLoaded is set only after every field has been filled.
		audio.trackInfoLoaded = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}

package com.mivorio.dev331365.app1001184;

/**
 * This fills track info from the item alone and leaves artist, album, genre and comment empty.
 */
final class Audio558677$18
	implements Runnable
{
	final com.mivorio.dev331365.app1001184.Audio558677 audio;
	final AudioItem item;

	Audio558677$18(com.mivorio.dev331365.app1001184.Audio558677 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoView();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// The flag is set only after the fields are filled, and before dialog 2 is shown.
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}

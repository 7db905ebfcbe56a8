package com.mivorio.dev331365.app1001184;

/**
 * This callback fills the details fields from the retrieved track info and then shows dialog 2.
 */
final class Audio558674$17 implements TrackInfoCallback {
	final Audio558674 audio;
	final AudioItem item;

	Audio558674$17(Audio558674 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dismiss the progress dialog before the details are shown.
		audio.removeDialog(3);
		
		audio.presentMetadaAndCoverArtStrings();

		// Store the just-retrieved details
		audio.detailsTitle = item.title;
		// Without track info, artist, album and genre are emptied rather than left from the
		// previous item.
		if (trackInfo != null) {
			audio.detailsArtist = trackInfo.artist;
			audio.detailsAlbum = trackInfo.album;
			audio.detailsGenre = trackInfo.genre;
		} else {
			audio.detailsArtist = "";
			audio.detailsAlbum = "";
			audio.detailsGenre = "";
		}
		// The comment is always cleared; only artist, album and genre come from the track info.
		audio.detailsComment = "";
		audio.detailsDescription = item.description;

		audio.postLoadCurrentAudioAlbumArt();

		// Flag that the details changed, and present them.
		audio.detailsChanged = true;
		audio.panelPresent();
		audio.showDialog(2);
	}
}

package com.mivorio.dev331365.app1001184;

/**
 * This runs when no track info is available. It fills the details from the item alone and shows
 * dialog 2.
 */
final class Audio558674$18 implements Runnable {
	final Audio558674 audio;
	final AudioItem item;

	Audio558674$18(Audio558674 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		// Dismiss the progress dialog before the details are shown.
		audio.removeDialog(3);
		
		audio.presentMetadaAndCoverArtStrings();
		// Here panelPresent() runs before the details fields are set.
		audio.panelPresent();

		// No track info: store the item's details only.
		audio.detailsTitle = item.title;
		// Everything except title and description is emptied, as when the callback receives null
		// track info.
		audio.detailsArtist = "";
		audio.detailsAlbum = "";
		audio.detailsGenre = "";
		audio.detailsComment = "";
		audio.detailsDescription = item.description;
		
		audio.postLoadCurrentAudioAlbumArt();
		
		// Flag that the details changed, and present them.
		audio.detailsChanged = true;
		audio.showDialog(2);
	}
}

package com.mivorio.dev331365.app1001184;

final class Audio558662$18 implements Runnable {
	final /* synthetic */ Audio558662 audio;

	final /* synthetic */ AudioItem item;

	Audio558662$18(Audio558662 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only the item's title and description are filled in. Every other track info field is
		// cleared.
		audio.removeDialog(3);
		audio.clearTrackInfoView();
		// Here the dialog is prepared before the fields are set, which is the reverse of the order
		// in Audio558662$17.
		audio.prepareTrackInfoDialog();
		// Display simple track info
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

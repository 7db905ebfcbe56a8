package com.mivorio.dev331365.app1001184;

/** Shows the track info dialog once the track details have been fetched. */
final class TrackInfoLoadedListener implements TrackInfoCallback {

	final Audio561059 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio561059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Clears the progress dialog and any open track info before the info dialog's fields are set.
		owner.removeDialog(Audio561059.DIALOG_GETTING_TRACK_INFO);
		owner.dismissTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Must run after every trackInfo field is assigned.
		owner.formatShoutcastText();
		owner.showingTrackInfo = true;
		owner.pauseIfPlaying();
		owner.showDialog(Audio561059.DIALOG_TRACK_INFO);
	}
}

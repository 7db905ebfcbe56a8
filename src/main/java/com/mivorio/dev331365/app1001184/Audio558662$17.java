package com.mivorio.dev331365.app1001184;

/**
 * Callback that fills in and shows the track info dialog for an audio item.
 */
final class Audio558662$17 implements TrackInfoCallback {
	final /* synthetic */ Audio558662 audio;

	final /* synthetic */ AudioItem item;

	Audio558662$17(Audio558662 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoView();
		audio.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so stale values from an earlier track
		// are never shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// The fields and views are updated before the dialog is prepared and shown.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}

package com.mivorio.dev331365.app1001184;

/** Shows the track info dialog with only the item's own title and description. */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio561059 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio561059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio561059.DIALOG_GETTING_TRACK_INFO);
		owner.dismissTrackInfo();
		owner.pauseIfPlaying();
		// Every field is reset, so values from a previously shown track do not carry over into
		// the track info dialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.formatShoutcastText();

		owner.showingTrackInfo = true;
		owner.showDialog(Audio561059.DIALOG_TRACK_INFO);
	}
}

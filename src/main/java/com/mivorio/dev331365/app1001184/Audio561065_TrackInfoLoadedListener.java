package com.mivorio.dev331365.app1001184;

final class Audio561065_TrackInfoLoadedListener
        implements TrackInfoCallback {
    private final Audio561065 outer;
    private final AudioItem track;

    Audio561065_TrackInfoLoadedListener(final Audio561065 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }


    /**
     * Replaces dialog 3 with dialog 2 once the track-info fields are filled from the track and its info.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(Audio561065.DIALOG_GETTING_INFO);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = track.title;

        // A null info blanks artist, album and genre rather than leaving them null.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
        	outer.trackInfoAlbum = info.album;
        	outer.trackInfoGenre = info.genre;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoGenre = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.clearTrackInfoYear();
        // showingTrackInfo is set only after clearTrackInfoYear has run on the new fields.
        outer.showingTrackInfo = true;
        outer.resetTrackInfoScroll();
        outer.showDialog(Audio561065.DIALOG_TRACK_INFO);
    }
}

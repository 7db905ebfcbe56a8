package com.mivorio.dev331365.app1001184;

final class Audio561065$17
        implements TrackInfoCallback {
    private final Audio561065 outer;
    private final AudioItem track;

    Audio561065$17(final Audio561065 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }


    /**
     * Replaces dialog 3 with dialog 2 once the buy fields are filled from the track and its info.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.buyTrackTitle = track.title;

        // A null info blanks artist, album and genre rather than leaving them null.
        if (info != null) {
            outer.buyTrackArtist = info.artist;
        	outer.buyTrackAlbum = info.album;
        	outer.buyTrackGenre = info.genre;
        } else {
        	outer.buyTrackArtist = "";
        	outer.buyTrackAlbum = "";
        	outer.buyTrackGenre = "";
        }

        outer.buyTrackComment = "";
        outer.buyTrackUrl = track.url;
        outer.updateBuyInfo();
        // buyInfoReady is set only after updateBuyInfo has run on the new fields.
        outer.buyInfoReady = true;
        outer.prepareBuyDialog();
        outer.showDialog(2);
    }
}

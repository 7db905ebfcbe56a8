package com.mivorio.dev331365.app1001184;

final class Audio561065$18
        implements Runnable {
    private final Audio561065 outer;
    private final AudioItem track;

    Audio561065$18(final Audio561065 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }


    /**
     * Fallback that opens dialog 2 with only the track's title and url. The other buy fields are
     * blanked so values from an earlier track never carry over.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.prepareBuyDialog();
        outer.buyTrackTitle = track.title;
        outer.buyTrackArtist = "";
        outer.buyTrackAlbum = "";
        outer.buyTrackGenre = "";
        outer.buyTrackComment = "";
        outer.buyTrackUrl = track.url;
        outer.updateBuyInfo();
        outer.buyInfoReady = true;
        outer.showDialog(2);
    }
}
